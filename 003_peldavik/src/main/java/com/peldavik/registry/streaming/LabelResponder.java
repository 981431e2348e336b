/*
 * Builds label stream messages by asking LabelStream for every label, so an update and a full
 * response are the same message.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.LABEL$StreamLabelEventsResponse;

class LabelResponder extends CredentialResponseStream {
  final LabelStream labelStream;

  LabelResponder(
      LabelStream labelStream, LABEL$StreamLabelEventsResponse missedUpdatesMessageTemplate) {
    super(missedUpdatesMessageTemplate);
    this.labelStream = labelStream;
  }

  public LABEL$StreamLabelEventsResponse buildFullResponse() {
    return labelStream.buildResponse();
  }

  public LABEL$StreamLabelEventsResponse buildUpdateResponse(Void update) {
    return labelStream.buildResponse();
  }

  @Override
  public Message getUpdateMessage(Object update) {
    // The Void cast lets only null through, since Void has no instances; any other update object
    // throws ClassCastException.
    return buildUpdateResponse((Void) update);
  }

  @Override
  public Message getFullMessage() {
    return buildFullResponse();
  }
}

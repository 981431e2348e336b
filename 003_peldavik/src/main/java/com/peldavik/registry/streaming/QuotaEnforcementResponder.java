/*
 * Builds quota enforcement messages from QuotaEnforcementStream.buildResponse for both updates and
 * full responses, so each message carries the complete out-of-quota set.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.QUOTA$StreamOutOfQuotaEntitiesResponse;

class QuotaEnforcementResponder extends CredentialResponseStream {
  final QuotaEnforcementStream enforcementStream;

  QuotaEnforcementResponder(
      QuotaEnforcementStream enforcementStream,
      QUOTA$StreamOutOfQuotaEntitiesResponse initialResponse) {
    super(initialResponse);
    this.enforcementStream = enforcementStream;
  }

  public QUOTA$StreamOutOfQuotaEntitiesResponse buildFullResponse() {
    return enforcementStream.buildResponse();
  }

  public QUOTA$StreamOutOfQuotaEntitiesResponse buildUpdateResponse(Void update) {
    return enforcementStream.buildResponse();
  }

  @Override
  public Message getUpdateMessage(Object update) {
    // The Void cast admits only null, which is what refreshQuotas publishes.
    return buildUpdateResponse((Void) update);
  }

  @Override
  public Message getFullMessage() {
    return buildFullResponse();
  }
}

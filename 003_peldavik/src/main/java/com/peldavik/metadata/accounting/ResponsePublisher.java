/*
 * Adapts the credential response stream to accounting responses. Update messages carry usage for
 * the volume ids passed as the entity. Full messages pass an empty list, which UsageCollector
 * expands to every volume.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.MRCMANAGEMENT$StreamAccountingResponse;

import java.util.Collection;
import java.util.Collections;

class ResponsePublisher extends CredentialResponseStream {
  final UsageCollector collector;
  final AccountingPublisher publisher;

  ResponsePublisher(AccountingPublisher publisher,
      MRCMANAGEMENT$StreamAccountingResponse response,
      UsageCollector collector) {
    super(response);
    this.publisher = publisher;
    this.collector = collector;
  }

  public MRCMANAGEMENT$StreamAccountingResponse emptyResponse() {
    return MRCMANAGEMENT$StreamAccountingResponse.newBuilder().addAllUsage(
        collector.collectUsage(Collections.<ByteString>emptyList())).build();
  }

  public MRCMANAGEMENT$StreamAccountingResponse buildResponse(
      Collection<ByteString> entity) {
    return MRCMANAGEMENT$StreamAccountingResponse.newBuilder()
        .addAllUsage(collector.collectUsage(entity)).build();
  }

  @Override
  public Message getUpdateMessage(Object entity) {
    // The cast is unchecked: any entity passed here must be a Collection of ByteString volume ids,
    // like the singleton built in AccountingPublisher.publishVolume.
    return buildResponse((Collection<ByteString>) entity);
  }

  @Override
  public Message getFullMessage() {
    return emptyResponse();
  }
}

/*
 * Handles a client's request to connect a queue pair. It serializes the request into a direct
 * buffer and lets the native bridge connect it. It then parses the native reply and maps the
 * returned local queue pair number to the caller's identity in the shared registry before
 * answering. Each failure logs at debug level and sends an error response, so the registry is only
 * updated once a queue pair number is present.
 */
package com.peldavik.rdma;

import com.google.protobuf.CodedOutputStream;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.logging.Logging;
import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.proto.VERBS$ConnectQueuePairRequest;
import com.peldavik.proto.VERBS$ConnectQueuePairResponse;
import com.peldavik.proto.VERBSServiceSkeleton;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.nio.ByteBuffer;

public class ConnectQueuePairService extends VERBSServiceSkeleton {
  /**
   * Fixed capacity of the direct buffer the bridge writes its serialized reply into.
   */
  private static final int RESPONSE_BUFFER_SIZE = 4096;

  private final QueuePairRegistry registry;

  ConnectQueuePairService(QueuePairRegistry registry) {
    this.registry = registry;
  }

  @Override
  @lombok.SneakyThrows(java.io.IOException.class)
  public void connectQueuePair(VERBS$ConnectQueuePairRequest request, RpcCall call) {
    ByteBuffer arguments = ByteBuffer.allocateDirect(request.getSerializedSize());
    ByteBuffer response = ByteBuffer.allocateDirect(RESPONSE_BUFFER_SIZE);

    request.writeTo(CodedOutputStream.newInstance(arguments));
    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "Server received connect request to %s", request.toString());

    // A non-positive return means no reply was produced; a positive value is the count of reply
    // bytes written from position 0 of response.
    int responseSize = RdmaBridge.connectQueuePair(arguments, response);
    if (responseSize <= 0) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not connect queue pair");
      call.sendErrorResponse(RpcChecks.error("Could not connect queue pair"));
      return;
    }

    // Without this limit parseFrom would read the whole 4096-byte buffer, trailing unused bytes
    // included.
    response.limit(responseSize);
    VERBS$ConnectQueuePairResponse verbsResponse;
    try {
      verbsResponse = VERBS$ConnectQueuePairResponse.parseFrom(response);
    } catch (InvalidProtocolBufferException e) {
      // A parse failure is folded into the null check below so it gets the same error reply.
      verbsResponse = null;
    }
    if (verbsResponse == null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not parse verbs connect response");
      call.sendErrorResponse(RpcChecks.error("Could not parse verbs connect response"));
      return;
    }
    // A reply can parse yet carry no queue pair number; that is treated as a failed creation.
    if (!verbsResponse.getAddress().hasQpn()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not create queue pair");
      call.sendErrorResponse(RpcChecks.error("Could not create queue pair"));
      return;
    }

    ClientIdentity identity = call.getClientIdentity();
    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "Got client identity on qp connect: %s", identity.toString());

    // The queue pair is mapped to the client before the client receives its number in the
    // response.
    registry.register(verbsResponse.getAddress().getQpn(), identity);
    Logging.logMessage(Logging.LEVEL_DEBUG, this,
        "Connection successful to local qp %s", verbsResponse.getAddress().toString());
    call.sendResponse(verbsResponse, null);
  }
}

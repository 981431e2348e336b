package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * Server side of an RPC interface; the XServiceSkeleton classes implement it. The server parses
 * the request with the declaration's request type and hands it to call().
 */
public interface RpcServiceHandler {

  RpcServiceDeclaration getDeclaration();

  /**
   * Handles one request. The handler answers through the call, now or later; an
   * ErrorResponseException thrown here is sent back as the error response.
   *
   * @param requestPayload the data sent behind the message, or null
   */
  void call(int procId, RpcCall call, Message requestMessage, ReusableBuffer requestPayload)
      throws ErrorResponseException, IOException;
}

package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Decides what a call answers when a request it forwarded failed with the error response.
 */
public interface ErrorResponseHandler {
  void handleErrorResponse(RpcCall call, Message request, RPC$RPCHeader$ErrorResponse errorResponse);
}

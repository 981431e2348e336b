package com.peldavik.rpc.service;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.framing.RpcMessage;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcServiceHandler;

/**
 * Runs one request on its handler: parses the request message as the handler's declaration
 * says and calls it. An ErrorResponseException (thrown or undeclared) becomes the error
 * response; anything else an INTERNAL_SERVER_ERROR.
 */
public final class RequestDispatcher {

  private RequestDispatcher() {
  }

  /**
   * @param accessFilter the network access filter of the caller's service (not consulted here)
   * @param stage the stage the request runs on, or null
   */
  public static void dispatch(Object accessFilter, Object stage, RpcRequest request,
      RPC$RPCHeader header, RpcServiceHandler handler) {
    final int procId = header.getRequestHeader().getProcId();
    try (ContextScope ignored = ExecutionContext.enterWith(request)) {
      Message prototype = handler.getDeclaration().getRequestMessageForProc(procId);
      Message message = request.getMessage() == null ? prototype
          : RpcMessage.parseMessage(request.getMessage().getBuffer(), prototype);
      request.setRequestMessage(message);
      handler.call(procId, request, message, request.getData());
    } catch (Throwable t) {
      if (!(t instanceof ErrorResponseException)) {
        Logging.logError(Logging.LEVEL_ERROR, RequestDispatcher.class, t, "request %s failed", request);
      }
      if (request.getResponse() == null) {
        request.sendErrorResponse(RpcChecks.toErrorResponse(t));
      }
    }
  }
}

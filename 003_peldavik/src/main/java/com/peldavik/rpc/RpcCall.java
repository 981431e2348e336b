package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;

import java.io.IOException;
import java.util.List;

/**
 * Context for RPC responses on the server-side.
 */
public interface RpcCall extends RpcCaller {

  /**
   * Sends a successful response for the current call.
   */
  void sendResponse(Message response, List attachments);

  /**
   * Sends a successful response for the current call, and arranges for the callback to be invoked
   * when the write operation completes.
   */
  void sendResponseWithHandler(Message response, List attachments, ResultHandler writeDoneHandler)
      throws IOException;

  /** Sends an error response for the current call. */
  void sendErrorResponse(RPC$RPCHeader$ErrorResponse response);

  /**
   * Sends an interim response: the call stays open for more (a stream). Calls that cannot stream
   * answer with a final response.
   */
  default void sendInterimResponse(Message response) {
    sendResponse(response, null);
  }

  /**
   * Sends an error response for the current call.
   */
  void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg, String nativeError);

  /**
   * Sends an error response for the current call.
   */
  void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg);

  /** Sets the RPC target for this request. */
  void setTarget(String target);

  /**
   * Client identity of someone who made this connection.
   */
  ClientIdentity getClientIdentity();

  /**
   * User credentials delegated to the clients.
   */
  RPC$UserCredentials getDelegationCredentials();

  /** Raw send bypasses generated protocol buffer code. */
  void sendRawData(byte[] data);

  /**
   * Identifier of this request.
   */
  long getRequestId();

  /**
   * Returns the name of the target to which this call was addressed.
   */
  String getRpcTarget();

  /**
   * The timeout of the request in ms.
   */
  long getTimeoutMs();

  /**
   * A single Object kept with the call, separate from the List of attachments sent with a
   * response. getAttachment returns it.
   */
  void setAttachment(Object attachment);

  Object getAttachment();

  /**
   * The callback's cancel() is meant to run when the client cancels or the call times out, as
   * described in Cancellable.
   */
  void addCancelListener(Cancellable callback);

  /** Same as sendResponse. */
  default void reply(Message response, List attachments) {
    sendResponse(response, attachments);
  }

  /** Same as sendResponse. */
  default void sendReply(Message response, List attachments) {
    sendResponse(response, attachments);
  }

  /** Same as sendErrorResponse. */
  default void replyError(RPC$RPCHeader$ErrorResponse response) {
    sendErrorResponse(response);
  }

  /** Same as sendErrorResponse. */
  default void sendError(RPC$RPCHeader$ErrorResponse response) {
    sendErrorResponse(response);
  }

  /** The client identity (see getClientIdentity). */
  default ClientIdentity getPrincipal() {
    return getClientIdentity();
  }

  /** The client identity, which also gives the connection's addresses. */
  default ClientIdentity getConnection() {
    return getClientIdentity();
  }
}

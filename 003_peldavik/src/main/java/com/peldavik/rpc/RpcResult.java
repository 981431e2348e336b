/*
 * Lets a handler be invoked within the process instead of over the network. The handler answers
 * through the RpcCall methods, and each answer ends in complete(). The caller then reads the value
 * or error directly, or blocks in waitForResult until done is set. The answer state is guarded by
 * the object's monitor, so a handler may answer from another thread.
 */
package com.peldavik.rpc;

import com.google.protobuf.Empty;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * A call made within the process: a handler is given it instead of a network call and answers
 * through it; the answer is then read from here (at once, or waiting for it).
 */
public class RpcResult implements RpcCall {
  private final ClientIdentity clientIdentity;
  private final RPC$UserCredentials credentials;
  private Message value;
  private RPC$RPCHeader$ErrorResponse error;
  /**
   * Separates "not answered yet" from "answered with a null response", because value alone is null
   * in both cases and also after an error.
   */
  private boolean done;
  private String rpcTarget = "";
  private Object attachment;

  protected RpcResult(ClientIdentity clientIdentity, RPC$UserCredentials credentials) {
    this.clientIdentity = clientIdentity;
    this.credentials = credentials;
  }

  /** A call from this host, without credentials. */
  public static RpcResult create() {
    // The loopback address with port 0 serves as both ends of the identity, and no delegation
    // credentials are given.
    return new RpcResult(localIdentity(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), null);
  }

  static ClientIdentity localIdentity(InetSocketAddress address) {
    return ClientIdentity.createTLSWithoutClientCertificate(address, address, false);
  }

  /** The response; null before it was sent or after an error. */
  public synchronized Message getResponse() {
    return value;
  }

  public synchronized Message getValue() {
    return value;
  }

  public synchronized boolean hasError() {
    return error != null;
  }

  public synchronized RPC$RPCHeader$ErrorResponse getError() {
    return error;
  }

  /** Waits for the answer; an error response is thrown. */
  public synchronized Message waitForResult() throws InterruptedException, ErrorResponseException {
    // The loop also covers spurious wakeups; the notifyAll in complete ends the wait once done is
    // true.
    while (!done) {
      wait();
    }
    if (error != null) {
      throw new ErrorResponseException(error);
    }
    return value;
  }

  /**
   * Only one answer is accepted: a second send of any kind throws IllegalStateException instead of
   * overwriting the first.
   */
  private synchronized void complete(Message value, RPC$RPCHeader$ErrorResponse error) {
    if (done) {
      throw new IllegalStateException("call answered twice");
    }
    this.value = value;
    this.error = error;
    this.done = true;
    notifyAll();
  }

  @Override
  public void sendResponse(Message response, List attachments) {
    complete(response, null);
  }

  @Override
  public void sendResponseWithHandler(Message response, List attachments, ResultHandler writeDoneHandler) {
    // No network write is needed, so the write-done handler succeeds right after completion; the
    // attachments are ignored here as in sendResponse.
    complete(response, null);
    if (writeDoneHandler != null) {
      writeDoneHandler.succeed(null);
    }
  }

  @Override
  public void sendErrorResponse(RPC$RPCHeader$ErrorResponse response) {
    complete(null, response);
  }

  @Override
  public void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg, String nativeError) {
    // A null message or native error becomes an empty string, because generated protobuf setters
    // reject null.
    sendErrorResponse(RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(type).setPosixErrno(errno)
        .setErrorMessage(msg == null ? "" : msg).setDebugInfo(nativeError == null ? "" : nativeError)
        .build());
  }

  @Override
  public void sendError(RPC$ErrorType type, RPC$POSIXErrno errno, String msg) {
    sendError(type, errno, msg, null);
  }

  @Override
  public void sendRawData(byte[] data) {
    try {
      // The raw bytes are parsed as Empty; if parsing fails, the call is completed with
      // INTERNAL_SERVER_ERROR carrying the parser's message.
      sendResponse(Empty.parseFrom(data), null);
    } catch (InvalidProtocolBufferException e) {
      sendError(RPC$ErrorType.INTERNAL_SERVER_ERROR, RPC$POSIXErrno.POSIX_ERROR_NONE, e.getMessage());
    }
  }

  @Override
  public void setTarget(String target) {
    this.rpcTarget = target;
  }

  @Override
  public String getRpcTarget() {
    return rpcTarget;
  }

  @Override
  public ClientIdentity getClientIdentity() {
    return clientIdentity;
  }

  @Override
  public RPC$UserCredentials getDelegationCredentials() {
    return credentials;
  }

  @Override
  public long getRequestId() {
    return 0;
  }

  /** A call within the process has no timeout. */
  @Override
  public long getTimeoutMs() {
    return 0;
  }

  @Override
  public void setAttachment(Object attachment) {
    this.attachment = attachment;
  }

  @Override
  public Object getAttachment() {
    return attachment;
  }

  /** A call within the process is never cancelled. */
  @Override
  public void addCancelListener(Cancellable callback) {
  }
}

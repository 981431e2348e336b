package com.peldavik.rpc;

/**
 * Listener interface that can be used to register a call back on the {@link RpcCall} to cancel the
 * request.
 */
public interface Cancellable {

  /**
   * Set the timeout for this call back.
   */
  void setTimeoutMs(long timeoutInMs);

  /**
   * Called when either a client cancels the RPC call or it times out.
   *
   * @see RpcCall#getTimeoutMs()
   */
  void cancel();
}

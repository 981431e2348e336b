package com.peldavik.rpc;

import com.google.protobuf.Message;

/**
 * Reports the calls of a client to its RpcCallListener, if it has one.
 */
class RpcMonitor {
  private final RpcCallListener listener;

  RpcMonitor(RpcCallListener listener) {
    this.listener = listener;
  }

  TracedRpc start(int callId, int interfaceId, int procId, Message request) {
    return listener == null ? null
        : listener.startCall(callId, System.currentTimeMillis(), interfaceId, procId, 0, request);
  }

  void retry(TracedRpc call, String description) {
    if (call != null) {
      call.addRetry(description);
    }
  }

  void finish(int callId) {
    if (listener != null) {
      listener.finishCall(callId);
    }
  }
}

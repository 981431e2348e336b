package com.peldavik.rpc;

import com.google.protobuf.Message;

/**
 * Follows the RPCs of a client, e.g. for a tracing status page.
 */
public interface RpcCallListener {

  /** A call started; returns its record (null when not tracing). */
  TracedRpc startCall(int callId, long startTimestamp, int methodInterfaceVersion,
      int expectedResponseInterfaceVersion, int methodChecksum, Message requestBody);

  void finishCall(int callId);

  void registerStuckCall(int callId, long startTimestamp, int methodInterfaceVersion,
      int expectedResponseInterfaceVersion, int methodChecksum, Message requestBody);

  void unregisterStuckCall(int callId);
}

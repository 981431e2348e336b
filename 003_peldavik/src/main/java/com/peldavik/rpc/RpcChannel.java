package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;

import java.util.List;

/**
 * Sends requests of the generated XServiceClient classes. The outcome reaches the caller only
 * through the given RpcControl.
 */
public interface RpcChannel {

  /**
   * Sends one request.
   *
   * @param attachments data buffers sent behind the message, or null
   * @param timeoutMs a custom RPC timeout, or null for the client's default
   * @param timeoutOffset added to the timeout (ms)
   */
  void sendRequest(int interfaceId, int procId, Message request, List attachments,
      RpcControl control, Long timeoutMs, int timeoutOffset);

  /** A target list must hold at least one target and no empty one. */
  static boolean isValidTargetList(List<String> targets) {
    if (targets == null || targets.isEmpty()) {
      return false;
    }
    for (String target : targets) {
      if (target == null || target.isEmpty()) {
        return false;
      }
    }
    return true;
  }
}

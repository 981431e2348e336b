package com.peldavik.rpc;

import com.peldavik.foundation.pbrpc.client.RpcEndpoint;

import java.util.Collections;

/**
 * A channel to one target whose requests travel over a connection of their own, so the server
 * receives them in the order they were sent.
 */
class FifoRpcChannel extends TargetedRpcChannel {

  FifoRpcChannel(String rpcTarget, RpcEndpoint client, RpcClient targetResolver) {
    super(Collections.singletonList(rpcTarget), client, targetResolver,
        RetryOptions$RetryBehavior.ONCE_PER_TARGET, null);
  }
}

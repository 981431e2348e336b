package com.peldavik.rpc;

import com.peldavik.foundation.pbrpc.client.RpcEndpoint;

import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * Sends every request to one fixed address, without target resolution and without retries
 * (only a first redirect is followed).
 */
class DirectRpcChannel extends TargetedRpcChannel {

  DirectRpcChannel(RpcEndpoint client, InetSocketAddress target) {
    super(Collections.singletonList(
        ServiceUuids.DIRECT_PREFIX + target.getHostString() + ":" + target.getPort()),
        client, null, RetryOptions$RetryBehavior.NEVER, null);
  }
}

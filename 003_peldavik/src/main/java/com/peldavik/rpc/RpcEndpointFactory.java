package com.peldavik.rpc;

import com.peldavik.foundation.pbrpc.client.RpcEndpoint;

/**
 * Creates the transport (RpcEndpoint) of an RPC client.
 */
public interface RpcEndpointFactory {
  RpcEndpoint createClient(RpcClientOptions options);
}

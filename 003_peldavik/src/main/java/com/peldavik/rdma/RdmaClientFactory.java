/*
 * Builds the default endpoint from the options and wraps it in an RDMA client that forwards
 * non-RDMA traffic to it and keeps the options' SSL settings.
 */
package com.peldavik.rdma;

import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.rpc.DefaultRpcEndpointFactory;
import com.peldavik.rpc.RpcClientOptions;
import com.peldavik.rpc.RpcEndpointFactory;

public class RdmaClientFactory implements RpcEndpointFactory {
  @Override
  public RpcEndpoint createClient(RpcClientOptions options) {
    final DefaultRpcEndpointFactory defaultClient =
        new DefaultRpcEndpointFactory();
    final RpcEndpoint delegate = defaultClient.createEndpoint(options);
    return new RdmaRpcClient(delegate, options.getSSLOptions());
  }
}

/*
 * Builds the client-side transport from RpcClientOptions. A thread count of one or less yields a
 * single RpcClient, and anything higher yields a PooledRpcClient sized to that count. Both get the
 * 60 s idle timeout and the 5 s connect timeout from the constants below.
 */
package com.peldavik.rpc;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.pbrpc.client.PooledRpcClient;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;

import java.util.concurrent.TimeUnit;

/**
 * TCP transport: one client thread, or a pool of them (one per CPU given to socket workers).
 */
public class DefaultRpcEndpointFactory implements RpcEndpointFactory {
  private static final TimeConstant idleTimeout =
      new TimeConstant("rpc.client.idleTimeout", 60, TimeUnit.SECONDS);
  private static final TimeConstant connectTimeout =
      new TimeConstant("rpc.client.connectTimeout", 5, TimeUnit.SECONDS);

  @Override
  public RpcEndpoint createClient(RpcClientOptions options) {
    return createEndpoint(options);
  }

  public RpcEndpoint createEndpoint(RpcClientOptions options) {
    // Zero and negative counts also take the single-client path, so the pool is only built with at
    // least two threads.
    if (options.getThreadCount() <= 1) {
      return new RpcClient(options.getSSLOptions(), options.getRequestTimeoutMs(),
          idleTimeout.getInMs(), connectTimeout.getInMs(), 0, options.getName(),
          options.getAvailabilityTracker());
    }
    return new PooledRpcClient(options.getSSLOptions(), options.getRequestTimeoutMs(),
        idleTimeout.getInMs(), connectTimeout.getInMs(), 0, options.getName(),
        options.getAvailabilityTracker(), options.getThreadCount());
  }
}

/*
 * Builds RPC channels that all share the factory's RpcEndpoint and, except for the direct one, its
 * RpcClient target resolver. Targeted channels also receive a retry behavior and the RpcMonitor.
 * Broadcast and FIFO channels get only the endpoint and the resolver, and the direct channel sends
 * to a fixed socket address.
 */
package com.peldavik.rpc;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates new RPC channels for a given RPC endpoint.
 */
public class ChannelFactory {

  public static final List<String> REGISTRY_RPC_TARGET = Collections.unmodifiableList(Arrays
      .asList("registry:"));
  private final RpcClient targetResolver;
  private final SslConfig sslOptions;
  private final RpcMonitor rpcMonitor;

  /**
   * Each call returns a new channel; retryBehavior becomes its default, which the retry options of
   * an RpcControl override per request.
   */
  public RpcChannel createChannel(final List<String> targets,
      RetryOptions$RetryBehavior retryBehavior) {
    return new TargetedRpcChannel(targets, rpcClient, targetResolver, retryBehavior, rpcMonitor);
  }

  public RpcChannel createBroadcastChannel(List<String> targets) {
    return BroadcastRpcChannel.create(targets, rpcClient, targetResolver);
  }

  public RpcChannel createBroadcastChannelWithCustomErrorHandler(final List<String> targets,
      ErrorHandler errorHandler) {
    return BroadcastRpcChannel.create(targets, rpcClient, targetResolver, errorHandler);
  }

  public RpcChannel createDirectChannelForTest(InetSocketAddress target) {
    return new DirectRpcChannel(rpcClient, target);
  }

  public RpcChannel createFifoChannel(final String rpcTarget) {
    return new FifoRpcChannel(rpcTarget, rpcClient, targetResolver);
  }

  private final RpcEndpoint rpcClient;
  private final String[] registryAddresses;

  public String[] getRegistryAddresses() {
    return registryAddresses;
  }

  public SslConfig getSSLOptions() {
    return sslOptions;
  }

  public RpcClient getRpcTargetResolver() {
    return targetResolver;
  }

  public RpcEndpoint getClient() {
    return rpcClient;
  }


  /**
   * Protected, so only subclasses and classes of this package can create factories; all arguments
   * are stored as given, the address array included.
   */
  protected ChannelFactory(RpcEndpoint rpcClient, RpcClient targetResolver,
                           String[] registryAddresses, SslConfig sslConfig,
                           RpcMonitor rpcMonitor) {
    this.rpcClient = rpcClient;
    this.targetResolver = targetResolver;
    this.registryAddresses = registryAddresses;
    this.sslOptions = sslConfig;
    this.rpcMonitor = rpcMonitor;
  }
}

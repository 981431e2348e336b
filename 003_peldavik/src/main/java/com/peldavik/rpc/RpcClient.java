package com.peldavik.rpc;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.rpc.resolver.CachingRpcTargetResolver;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The RPC client of a service: its transport (RpcEndpoint), the ChannelFactory the service
 * clients are made from, and the resolution of RPC targets to server addresses. Built by
 * RpcClientBuilder.
 */
public abstract class RpcClient implements ChannelFactorySource, ChannelFactoryProvider {

  private static final List<RpcEndpointFactory> endpointFactories = new CopyOnWriteArrayList<>();

  protected final RpcClientOptions options;
  protected final RpcEndpoint endpoint;
  private final boolean ownsEndpoint;
  private final ChannelFactory channelFactory;
  private final Map<List<String>, ChannelFactory> remoteFactories = new ConcurrentHashMap<>();

  /** A client with its own transport. */
  protected RpcClient(RpcClientOptions options) {
    this(options, createEndpoint(options), true);
  }

  /** A client sharing the transport of another. */
  protected RpcClient(RpcClientOptions options, RpcEndpoint endpoint) {
    this(options, endpoint, false);
  }

  private RpcClient(RpcClientOptions options, RpcEndpoint endpoint, boolean ownsEndpoint) {
    this.options = options;
    this.endpoint = endpoint;
    this.ownsEndpoint = ownsEndpoint;
    this.channelFactory = new ChannelFactory(endpoint, this, options.getRegistryAddresses(),
        options.getSSLOptions(), new RpcMonitor(options.callListener));
  }

  /** The last factory registered creates the transports of clients built later. */
  public static void registerFactory(RpcEndpointFactory factory) {
    endpointFactories.add(factory);
  }

  private static RpcEndpoint createEndpoint(RpcClientOptions options) {
    RpcEndpointFactory factory = endpointFactories.isEmpty() ? new DefaultRpcEndpointFactory()
        : endpointFactories.get(endpointFactories.size() - 1);
    return factory.createClient(options);
  }

  /**
   * Resolves an RPC target to the addresses of its servers; exactly one argument of the callback
   * is set.
   */
  public abstract void resolveTarget(String target,
      BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse> callback);

  /** resolveTarget for a ResultHandler: succeeds with the List of ClientTargets. */
  public void resolve(String target, ResultHandler callback) {
    resolveTarget(target, (endpoints, error) -> {
      if (error != null) {
        callback.fail(error);
      } else {
        callback.succeed(endpoints);
      }
    });
  }

  /** Whether the target resolved to endpoints the last time it was asked for. */
  public abstract boolean isReachable(String target);

  /** Resolves the endpoints of a registry replica (a registry device). */
  public void resolveEndpoints(long registryDeviceId, ResultHandler callback) {
    resolve(UuidType.REGISTRY_DEVICE.prefix + ":" + registryDeviceId, callback);
  }

  public void start() {
    if (ownsEndpoint) {
      endpoint.start();
    }
  }

  public void shutdown() {
    if (ownsEndpoint) {
      endpoint.shutdown();
    }
  }

  public ChannelFactory getChannelFactory() {
    return channelFactory;
  }


  /** A channel factory on this client's transport whose "registry:" means the given registries. */
  public ChannelFactory forRegistryTargets(List<String> registryAddresses) {
    RpcClientOptions remote = options.copy();
    remote.registryAddresses = registryAddresses.toArray(new String[0]);
    return new CachingRpcTargetResolver(remote, endpoint).getChannelFactory();
  }

  @Override
  public ChannelFactory createChannelFactory(List<String> registryAddresses) {
    return forRegistryTargets(registryAddresses);
  }

  @Override
  public ChannelFactory getChannelFactory(List<String> registryAddresses) {
    return remoteFactories.computeIfAbsent(List.copyOf(registryAddresses), this::forRegistryTargets);
  }

  @Override
  public String[] getRegistryAddresses() {
    return options.getRegistryAddresses();
  }

  @Override
  public Collection<ChannelFactory> getChannelFactories() {
    return Collections.singletonList(channelFactory);
  }

  /** The TLS settings of the client (the services hand them to their client holders). */
  public SslConfig getOptions() {
    return options.getSSLOptions();
  }

  public SslConfig getClientChannelFactory() {
    return options.getSSLOptions();
  }

  public SslConfig getConnectionPool() {
    return options.getSSLOptions();
  }

  /** The registries the "registry:" target stands for. */
  public String[] getTargetResolver() {
    return options.getRegistryAddresses();
  }

  /** The client threads of the transport, for status pages. */
  public com.peldavik.foundation.pbrpc.client.RpcClient[] getSocketPool() {
    return endpoint.getClients();
  }
}

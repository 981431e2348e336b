package com.peldavik.rpc;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.foundation.pbrpc.client.ClientRegistry;
import com.peldavik.rpc.resolver.CachingRpcTargetResolver;

/**
 * Builds the RpcClient of a service. The setters come in the two spellings the services use
 * (setX and withX).
 */
public class RpcClientBuilder {

  private static UdpRpcService sharedAvailabilityService;

  private final RpcClientOptions options = new RpcClientOptions();

  /**
   * An availability tracker for clients of a process without a UDP endpoint of its own: a UDP
   * service on a free port, started on first use.
   */
  public static synchronized ClientRegistry sharedAvailabilityTracker() {
    if (sharedAvailabilityService == null) {
      sharedAvailabilityService = new UdpRpcService(0, null, "shared");
      sharedAvailabilityService.start();
    }
    return sharedAvailabilityService.getMonitor();
  }

  /** Tells the client which servers answer (see ClientRegistry). */
  public RpcClientBuilder setAvailabilityTracker(ClientRegistry tracker) {
    options.availabilityTracker = tracker;
    return this;
  }

  public RpcClientBuilder withAvailabilityTracker(ClientRegistry tracker) {
    return setAvailabilityTracker(tracker);
  }

  public RpcClientBuilder withChannelFactory(ClientRegistry tracker) {
    return setAvailabilityTracker(tracker);
  }

  public RpcClientBuilder setEventLoop(ClientRegistry tracker) {
    return setAvailabilityTracker(tracker);
  }

  /** The registries ("host:port" each) the "registry:" target stands for. */
  public RpcClientBuilder setRegistryTargets(String[] registryAddresses, String hostName) {
    options.registryAddresses = registryAddresses;
    options.hostName = hostName;
    return this;
  }

  public RpcClientBuilder setRegistryServices(String[] registryAddresses, String hostName) {
    return setRegistryTargets(registryAddresses, hostName);
  }

  public RpcClientBuilder withRegistry(String[] registryAddresses, String hostName) {
    return setRegistryTargets(registryAddresses, hostName);
  }

  public RpcClientBuilder withAddresses(String[] registryAddresses, String hostName) {
    return setRegistryTargets(registryAddresses, hostName);
  }

  public RpcClientBuilder setSslOptions(SslConfig sslOptions) {
    options.sslOptions = sslOptions;
    return this;
  }

  public RpcClientBuilder withSslOptions(SslConfig sslOptions) {
    return setSslOptions(sslOptions);
  }

  /** RPC timeout of requests without a timeout of their own. */
  public RpcClientBuilder setRequestTimeoutMs(int requestTimeoutMs) {
    options.requestTimeoutMs = requestTimeoutMs;
    return this;
  }

  public RpcClientBuilder withRequestTimeoutMs(int requestTimeoutMs) {
    return setRequestTimeoutMs(requestTimeoutMs);
  }

  /** Follows the calls of the client (e.g. a tracing status page). */
  public RpcClientBuilder setTracer(RpcCallListener listener) {
    options.callListener = listener;
    return this;
  }

  public RpcClientBuilder setRequestMonitor(RpcCallListener listener) {
    return setTracer(listener);
  }

  public RpcClientBuilder withTracing(RpcCallListener listener) {
    return setTracer(listener);
  }

  public RpcClientBuilder withCallHistory(RpcCallListener listener) {
    return setTracer(listener);
  }

  /** Number of client threads (connections are spread over them). */
  public RpcClientBuilder setThreadCount(int threadCount) {
    options.threadCount = threadCount;
    return this;
  }

  public RpcClientBuilder withThreadCount(int threadCount) {
    return setThreadCount(threadCount);
  }

  public RpcClientBuilder setQueueLimitPerConnection(int limit) {
    options.queueLimitPerConnection = limit;
    return this;
  }

  public RpcClientBuilder withQueueLimit(int limit) {
    return setQueueLimitPerConnection(limit);
  }

  /** Name of the client threads. */
  public RpcClientBuilder withName(String name) {
    options.name = name;
    return this;
  }

  public RpcClientBuilder setThreadNamePrefix(String name) {
    return withName(name);
  }

  public RpcClient build() {
    return new CachingRpcTargetResolver(options);
  }
}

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
  /** The registries ("host:port" each) the "registry:" target stands for. */
  public RpcClientBuilder setRegistryTargets(String[] registryAddresses, String hostName) {
    options.registryAddresses = registryAddresses;
    options.hostName = hostName;
    return this;
  }
  public RpcClientBuilder setSslOptions(SslConfig sslOptions) {
    options.sslOptions = sslOptions;
    return this;
  }
  /** RPC timeout of requests without a timeout of their own. */
  public RpcClientBuilder setRequestTimeoutMs(int requestTimeoutMs) {
    options.requestTimeoutMs = requestTimeoutMs;
    return this;
  }
  /** Follows the calls of the client (e.g. a tracing status page). */
  public RpcClientBuilder setTracer(RpcCallListener listener) {
    options.callListener = listener;
    return this;
  }
  /** Number of client threads (connections are spread over them). */
  public RpcClientBuilder setThreadCount(int threadCount) {
    options.threadCount = threadCount;
    return this;
  }
  public RpcClientBuilder setQueueLimitPerConnection(int limit) {
    options.queueLimitPerConnection = limit;
    return this;
  }
  /** Name of the client threads. */
  public RpcClientBuilder withName(String name) {
    options.name = name;
    return this;
  }
  public RpcClient build() {
    return new CachingRpcTargetResolver(options);
  }
}

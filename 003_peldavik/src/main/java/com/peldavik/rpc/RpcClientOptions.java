/*
 * Holds the settings an RPC client is built from. The fields are package-private so that
 * RpcClientBuilder in the same package sets them directly, and the getters expose them to the
 * transport. Any field the builder leaves unset keeps the default given here.
 */
package com.peldavik.rpc;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.pbrpc.client.AlwaysReachableRetryPolicy;
import com.peldavik.foundation.pbrpc.client.ClientRegistry;

/**
 * Settings of an RPC client, as collected by RpcClientBuilder.
 */
public class RpcClientOptions {
  String[] registryAddresses = new String[0];
  String hostName;
  SslConfig sslOptions;
  long requestTimeoutMs = 30000;
  ClientRegistry availabilityTracker = new AlwaysReachableRetryPolicy();
  RpcCallListener callListener;
  int threadCount = 1;
  int queueLimitPerConnection = Integer.MAX_VALUE;
  String name = "RpcClient";

  /**
   * The copy is shallow: the registry address array and the other objects are shared with the
   * original. That is why forRegistryTargets gives the copy a new array instead of writing into
   * the shared one.
   */
  RpcClientOptions copy() {
    RpcClientOptions copy = new RpcClientOptions();
    copy.registryAddresses = registryAddresses;
    copy.hostName = hostName;
    copy.sslOptions = sslOptions;
    copy.requestTimeoutMs = requestTimeoutMs;
    copy.availabilityTracker = availabilityTracker;
    copy.callListener = callListener;
    copy.threadCount = threadCount;
    copy.queueLimitPerConnection = queueLimitPerConnection;
    copy.name = name;
    return copy;
  }

  public SslConfig getSSLOptions() {
    return sslOptions;
  }

  public String[] getRegistryAddresses() {
    return registryAddresses;
  }

  public String getHostName() {
    return hostName;
  }

  public long getRequestTimeoutMs() {
    return requestTimeoutMs;
  }

  public ClientRegistry getAvailabilityTracker() {
    return availabilityTracker;
  }

  public int getThreadCount() {
    return threadCount;
  }

  public int getQueueLimitPerConnection() {
    return queueLimitPerConnection;
  }

  public String getName() {
    return name;
  }
}

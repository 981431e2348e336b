/*
 * Turns an RPC target string into endpoints: bare registry targets come from configured addresses,
 * "direct:" targets from the string itself, all others from a registry call. Each reply, endpoints
 * or NO_ENTITY, is stored in a TargetCacheEntry and reused for cacheTtl. Callers arriving while a
 * lookup is out are queued in waiting, and the one reply answers them all. The timestamps and last
 * result record recent outcomes for status readers.
 */
package com.peldavik.rpc.resolver;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcEndpoint;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.RESOLVER$ConnectionType;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$ResolveTargetRequest;
import com.peldavik.proto.RESOLVER$ResolveTargetResponse;
import com.peldavik.proto.RESOLVER$ResolveTargetResult;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ClientTarget;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientOptions;
import com.peldavik.rpc.RpcConnectionType;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.rpc.TargetType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Resolves RPC targets: "registry:" to the configured registries, "direct:host:port" to that
 * address, any other target by asking the registry, whose answers are cached for a while.
 * Concurrent resolutions of one target share one registry request.
 */
public class CachingRpcTargetResolver extends RpcClient {
  /**
   * How long a cached answer is used before asking again; separate from targetCache's one-hour
   * access expiry, which drops entries nobody asks for.
   */
  private static final TimeConstant cacheTtl =
      new TimeConstant("rpc.targetCacheTtl", 60, TimeUnit.SECONDS);

  private final Cache<String, TargetCacheEntry> targetCache =
      CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
  /**
   * Callbacks per target with a registry request out; a key's presence means a lookup is in
   * flight, so this map's lock decides which caller sends it.
   */
  private final Map<String, List<BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse>>> waiting =
      new ConcurrentHashMap<>();
  /**
   * Callers per target during the current lookup, dropped when it finishes; read only through
   * getPendingResolutions.
   */
  private final Map<String, AtomicInteger> pendingResolutions = new ConcurrentHashMap<>();
  private volatile long lastResolvableRefresh;
  private volatile long lastUnresolvableRefresh;
  private volatile String lastFallbackResult = "none";
  private REGISTRYRESOLVERServiceClient registryResolver;

  public CachingRpcTargetResolver(RpcClientOptions options) {
    super(options);
  }

  public CachingRpcTargetResolver(RpcClientOptions options, RpcEndpoint endpoint) {
    super(options, endpoint);
  }

  @Override
  public void resolveTarget(String target,
      BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse> callback) {
    // Only a registry target without a uuid is answered from configuration; one with a uuid goes
    // through the cache and the registry like other names.
    if (ServiceUuids.isOfType(target, TargetType.REGISTRY) && ServiceUuids.getUuid(target) == null) {
      resolveRegistry(target, callback);
      return;
    }
    InetSocketAddress direct = target.startsWith("direct:") ? ServiceUuids.parseAddress(target) : null;
    if (direct != null) {
      callback.accept(List.of(new ClientTarget(target, direct, false)), null);
      return;
    }
    TargetCacheEntry entry = getEntry(target);
    entry.touch();
    // Example: with the 60 s default, an entry refreshed 45 s ago is served from cache, while one
    // refreshed 70 s ago, or never (refreshed 0), is looked up again.
    if (System.currentTimeMillis() - entry.getRefreshed() < cacheTtl.getInMs()) {
      if (entry.isResolved()) {
        callback.accept(entry.getEndpoints(), null);
        return;
      }
      // A known-missing target gets RPC_TARGET_DOES_NOT_EXIST without a registry call until the
      // ttl runs out.
      if (entry.isNonExistent()) {
        callback.accept(null, RpcChecks.getErrorResponse(RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST,
            "RPC target %s does not exist", target));
        return;
      }
    }
    boolean first;
    // Checking and creating the list under one lock makes exactly one caller per lookup the first,
    // and only it sends the request; the rest just add their callback.
    synchronized (waiting) {
      List<BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse>> callbacks = waiting.get(target);
      first = callbacks == null;
      if (first) {
        callbacks = new ArrayList<>();
        waiting.put(target, callbacks);
      }
      callbacks.add(callback);
    }
    pendingResolutions.computeIfAbsent(target, t -> new AtomicInteger()).incrementAndGet();
    if (first) {
      // Sent after the lock is let go; the reply can arrive and finish the resolution at any time
      // after this call.
      askRegistry(target, entry);
    }
  }

  /** The configured registries, "host:port" each; no addresses is UNKNOWN_RPC_TARGET. */
  private void resolveRegistry(String target,
      BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse> callback) {
    List<ClientTarget> registries = new ArrayList<>();
    for (String address : options.getRegistryAddresses()) {
      InetSocketAddress parsed = ServiceUuids.parseAddress(address);
      if (parsed != null) {
        registries.add(new ClientTarget(target, parsed, false));
      }
    }
    if (registries.isEmpty()) {
      callback.accept(null, RpcChecks.getErrorResponse(RPC$ErrorType.UNKNOWN_RPC_TARGET,
          "no registry addresses configured"));
    } else {
      callback.accept(registries, null);
    }
  }

  private void askRegistry(String target, TargetCacheEntry entry) {
    RpcControl control = new RpcControl(RESOLVER$ResolveTargetResponse.getDefaultInstance());
    control.setListener(c -> {
      List<ClientTarget> endpoints = null;
      RPC$RPCHeader$ErrorResponse error = null;
      try {
        RESOLVER$ResolveTargetResponse response = (RESOLVER$ResolveTargetResponse) c.get();
        // Only an explicit NO_ENTITY result marks the target missing; any other reply is taken as
        // its address list, which may be empty.
        if (response.hasResult() && response.getResult() == RESOLVER$ResolveTargetResult.NO_ENTITY) {
          entry.nonExistent();
          lastUnresolvableRefresh = System.currentTimeMillis();
          error = RpcChecks.getErrorResponse(RPC$ErrorType.RPC_TARGET_DOES_NOT_EXIST,
              "RPC target %s does not exist", target);
        } else {
          endpoints = new ArrayList<>();
          for (RESOLVER$NetworkEndpoint endpoint : response.getAddressList()) {
            endpoints.add(new ClientTarget(target,
                new InetSocketAddress(endpoint.getIp(), endpoint.getPort()),
                endpoint.getEncryptTraffic(),
                endpoint.getConnectionType() == RESOLVER$ConnectionType.RDMA
                    ? RpcConnectionType.RDMA : RpcConnectionType.TCP, endpoint.getQosSettings()));
          }
          // Clears any earlier missing mark, so a target that reappears is served from cache
          // again.
          entry.resolved(endpoints);
          lastResolvableRefresh = System.currentTimeMillis();
        }
      } catch (Exception e) {
        // A failed call leaves the cache entry as it was, so the next caller asks the registry
        // again; only the callers waiting now get the error.
        error = RpcChecks.toErrorResponse(e);
        Logging.logMessage(Logging.LEVEL_INFO, this, "could not resolve RPC target %s: %s", target,
            RpcChecks.describe(error));
      }
      lastFallbackResult = target + ": " + (error == null ? endpoints : RpcChecks.describe(error));
      finishResolution(target, endpoints, error);
    });
    getRegistryResolver().resolveTarget(
        RESOLVER$ResolveTargetRequest.newBuilder().setTarget(target).build(), control);
  }

  private void finishResolution(String target, List<ClientTarget> endpoints,
      RPC$RPCHeader$ErrorResponse error) {
    List<BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse>> callbacks;
    synchronized (waiting) {
      // Removing the list under the lock ends this lookup, so a later caller starts a new one
      // instead of joining a list that is no longer read.
      callbacks = waiting.remove(target);
    }
    pendingResolutions.remove(target);
    for (BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse> callback : callbacks) {
      callback.accept(endpoints, error);
    }
  }

  private synchronized REGISTRYRESOLVERServiceClient getRegistryResolver() {
    if (registryResolver == null) {
      registryResolver = new REGISTRYRESOLVERServiceClient(getChannelFactory().createChannel(
          ChannelFactory.REGISTRY_RPC_TARGET, RetryOptions$RetryBehavior.INTERACTIVE));
    }
    return registryResolver;
  }

  private TargetCacheEntry getEntry(String target) {
    // Goes through the cache's map view so concurrent callers of a new target get the same entry
    // object.
    return targetCache.asMap().computeIfAbsent(target, t -> new TargetCacheEntry());
  }

  @Override
  public boolean isReachable(String target) {
    TargetCacheEntry entry = targetCache.getIfPresent(target);
    // Only a cached, resolved target counts; a target never asked for or expired is reported
    // unreachable without a lookup.
    return entry != null && entry.isResolved();
  }

  public Cache<String, TargetCacheEntry> getTargetCache() {
    return targetCache;
  }

  public long getLastResolvableRefresh() {
    return lastResolvableRefresh;
  }

  public long getLastUnresolvableRefresh() {
    return lastUnresolvableRefresh;
  }

  public String getLastFallbackResult() {
    return lastFallbackResult;
  }

  public Map<String, AtomicInteger> getPendingResolutions() {
    return pendingResolutions;
  }
}

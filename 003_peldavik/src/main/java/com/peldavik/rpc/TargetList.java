package com.peldavik.rpc;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The targets of a channel and which of their servers failed. Attempts go to the current target
 * (or, after a redirect, to the redirect target); a target whose servers all failed hands over to
 * the next one. "direct:host:port" targets need no resolver.
 */
class TargetList {
  private final List<String> targets;
  private final RpcClient resolver;

  private int current;
  private String registryTarget;
  private final Set<InetSocketAddress> failed = new HashSet<>();
  private List<ClientTarget> currentEndpoints;
  private int attemptCount;
  private ResultHandler resultHandler;

  TargetList(List<String> targets, RpcClient resolver) {
    this.targets = targets;
    this.resolver = resolver;
  }

  /**
   * Resolves the target of the next attempt and picks one of its servers that has not failed
   * (all failed: they are tried again). Exactly one argument of the callback is set.
   */
  void next(BiConsumer<ClientTarget, RPC$RPCHeader$ErrorResponse> callback) {
    final String target;
    synchronized (this) {
      attemptCount++;
      target = registryTarget != null ? registryTarget : targets.get(current % targets.size());
    }
    resolve(target, (endpoints, error) -> {
      if (error != null) {
        synchronized (this) {
          if (target.equals(registryTarget)) {
            registryTarget = null;
          } else {
            current++;
          }
        }
        callback.accept(null, error);
        return;
      }
      ClientTarget chosen = null;
      synchronized (this) {
        if (!target.equals(registryTarget)) {
          currentEndpoints = endpoints;
        }
        for (ClientTarget endpoint : endpoints) {
          if (!failed.contains(endpoint.getAddress())) {
            chosen = endpoint;
            break;
          }
        }
        if (chosen == null) {
          for (ClientTarget endpoint : endpoints) {
            failed.remove(endpoint.getAddress());
          }
          chosen = endpoints.get(0);
        }
      }
      callback.accept(chosen, null);
    });
  }

  private void resolve(String target, BiConsumer<List<ClientTarget>, RPC$RPCHeader$ErrorResponse> callback) {
    if (target.startsWith(ServiceUuids.DIRECT_PREFIX) || resolver == null) {
      InetSocketAddress address = ServiceUuids.parseAddress(target);
      if (address == null) {
        callback.accept(null, RpcChecks.getErrorResponse(RPC$ErrorType.UNKNOWN_RPC_TARGET,
            "cannot resolve RPC target %s", target));
      } else {
        callback.accept(Collections.singletonList(new ClientTarget(target, address, false)), null);
      }
      return;
    }
    resolver.resolveTarget(target, (endpoints, error) -> {
      if (error == null && (endpoints == null || endpoints.isEmpty())) {
        callback.accept(null, RpcChecks.getErrorResponse(RPC$ErrorType.UNKNOWN_RPC_TARGET,
            "RPC target %s has no endpoints", target));
      } else {
        callback.accept(endpoints, error);
      }
    });
  }

  /** The server failed; once all servers of the current target failed, the next target is used. */
  synchronized void markFailed(InetSocketAddress address, String errorMessage) {
    if (address == null) {
      return;
    }
    failed.add(address);
    if (registryTarget != null) {
      registryTarget = null;
    } else if (targets.size() > 1 && allCurrentFailed()) {
      current++;
      currentEndpoints = null;
    }
  }

  private boolean allCurrentFailed() {
    if (currentEndpoints == null) {
      return false;
    }
    for (ClientTarget endpoint : currentEndpoints) {
      if (!failed.contains(endpoint.getAddress())) {
        return false;
      }
    }
    return true;
  }

  /** A redirect names the target that is to answer instead. */
  synchronized void setRegistryTarget(String registryTarget) {
    this.registryTarget = registryTarget;
  }

  synchronized void setResultHandler(ResultHandler handler) {
    this.resultHandler = handler;
  }

  synchronized int getAttemptCount() {
    return attemptCount;
  }

  String getTargetName() {
    return String.join(",", targets);
  }
}

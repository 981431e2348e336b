package com.peldavik.rpc.server;

import com.peldavik.foundation.concurrent.ExecutorRegistry;
import com.peldavik.foundation.concurrent.ManagedExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * The executors that run the requests of RPC targets (e.g. one per storage device), by target.
 */
public class ServiceRegistry {
  private final Object identityProvider;
  private final List<ExecutorService> rpcExecutors;
  private final Map servers;
  private final Map<String, Object> executors = new ConcurrentHashMap<>();

  /**
   * @param identityProvider who this service is
   * @param rpcExecutors the thread pools of the RPC dispatcher (requests of unknown targets)
   * @param servers the per-target handlers, by interface id
   */
  public ServiceRegistry(Object identityProvider, List<ExecutorService> rpcExecutors, Map servers) {
    this.identityProvider = identityProvider;
    this.rpcExecutors = rpcExecutors;
    this.servers = servers;
  }

  public void register(String target, Object executor) {
    executors.put(target, executor);
  }

  public void unregister(String target) {
    executors.remove(target);
  }

  /** Re-reads the registered targets: drops those whose executor has been shut down. */
  public void refresh() {
    Collection<Object> running = new java.util.HashSet<>();
    for (Map.Entry<String, Collection<ManagedExecutor>> e : ExecutorRegistry.getExecutors()) {
      running.addAll(e.getValue());
    }
    executors.values().removeIf(e -> e instanceof ManagedExecutor && !running.contains(e));
  }

  /** The executor of the target, if it has one that runs tasks. */
  public Executor getExecutor(String target) {
    Object executor = executors.get(target);
    return executor instanceof Executor ? (Executor) executor : null;
  }

  @Override
  public String toString() {
    return "ServiceRegistry " + executors.keySet() + " (" + identityProvider + ", "
        + (rpcExecutors == null ? 0 : rpcExecutors.size()) + " pools, "
        + (servers == null ? 0 : servers.size()) + " handlers)";
  }
}

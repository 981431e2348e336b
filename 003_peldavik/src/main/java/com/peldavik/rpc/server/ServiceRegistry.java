package com.peldavik.rpc.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The executors that run the requests of RPC targets (e.g. one per storage device), by target.
 */
public class ServiceRegistry {
  private final Object identityProvider;
  private final Map hardcodedServices;
  private final Map serviceUrlOverrides;
  private final Map<String, Object> executors = new ConcurrentHashMap<>();

  /**
   * @param identityProvider who this service is
   * @param hardcodedServices services known without a registry, by name
   * @param serviceUrlOverrides addresses replacing those of the registry, by service
   */
  public ServiceRegistry(Object identityProvider, Map hardcodedServices, Map serviceUrlOverrides) {
    this.identityProvider = identityProvider;
    this.hardcodedServices = hardcodedServices;
    this.serviceUrlOverrides = serviceUrlOverrides;
  }

  public void register(String target, Object executor) {
    executors.put(target, executor);
  }

  public void unregister(String target) {
    executors.remove(target);
  }

  /** The executor of the target, if it has one that runs tasks. */
  public Executor getExecutor(String target) {
    Object executor = executors.get(target);
    return executor instanceof Executor ? (Executor) executor : null;
  }

  @Override
  public String toString() {
    return "ServiceRegistry " + executors.keySet() + " (" + identityProvider + ", "
        + (hardcodedServices == null ? 0 : hardcodedServices.size()) + " fixed, "
        + (serviceUrlOverrides == null ? 0 : serviceUrlOverrides.size()) + " overrides)";
  }
}

/*
 * Sends each request to the executor its target has in the ServiceRegistry registered for the
 * request's interface, or to the parent dispatcher when there is none. registerWithRegistry sets
 * up the handler and the registry together. The lookup runs on every request, so targets
 * registered or unregistered in a registry take effect at once.
 */
package com.peldavik.rpc.transport;

import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.rpc.RpcServiceHandler;
import com.peldavik.rpc.server.RpcDispatcher;
import com.peldavik.rpc.server.ServiceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The {@link RpcDispatcher} of the data and S3 services. Services registered with a
 * ServiceRegistry run the requests of a target on the executor the registry has for it.
 */
public class RpcTransport extends RpcDispatcher {
  private final Map<Integer, ServiceRegistry> registries = new ConcurrentHashMap<>();

  public RpcTransport(String name, Object accessFilter, int threads) {
    super(name, accessFilter, threads);
  }

  public RpcTransport(String name, Object accessFilter, int threads, int queueLimit) {
    super(name, accessFilter, threads, queueLimit);
  }

  public void registerWithRegistry(RpcServiceHandler handler, ServiceRegistry registry) {
    registerService(handler);
    // The key must equal the int that dispatch reads from the request header; a later registration
    // for the same interface replaces the earlier registry.
    registries.put((int) handler.getDeclaration().getInterfaceId(), registry);
  }

  @Override
  public void dispatch(RpcRequest request) {
    int interfaceId = request.getHeader().getRequestHeader().getInterfaceId();
    ServiceRegistry registry = registries.get(interfaceId);
    // getExecutor yields null for unknown targets and for registered objects that are not
    // Executors, so those requests fall back to super.dispatch.
    Executor executor = registry == null ? null : registry.getExecutor(request.getRpcTarget());
    if (executor != null) {
      execute(executor, request, getHandler(interfaceId));
    } else {
      super.dispatch(request);
    }
  }
}

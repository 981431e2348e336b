package com.peldavik.rpc.server;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.pbrpc.history.RequestHandler;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcServiceDeclaration;
import com.peldavik.rpc.RpcServiceHandler;
import com.peldavik.rpc.naming.MethodNamer;
import com.peldavik.rpc.service.RequestDispatcher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The services of an RPC server, by interface id, and the threads their requests run on: the
 * server's pool, or a pool of the service's own. A full queue answers QUEUE_FULL, an unknown
 * interface INVALID_INTERFACE_ID.
 */
public class RpcDispatcher implements MethodNamer, RequestHandler {

  protected final String name;
  /** Network access filter of the service (service networks); kept for the service's handlers. */
  protected final Object accessFilter;
  private final int threads;
  private final int queueLimit;
  private final Map<Integer, Registration> services = new ConcurrentHashMap<>();
  private final List<ExecutorService> executors = new CopyOnWriteArrayList<>();
  private volatile ExecutorService defaultExecutor;

  private static final class Registration {
    final RpcServiceHandler handler;
    final Executor executor;

    Registration(RpcServiceHandler handler, Executor executor) {
      this.handler = handler;
      this.executor = executor;
    }
  }

  public RpcDispatcher(String name, Object accessFilter, int threads) {
    this(name, accessFilter, threads, Integer.MAX_VALUE);
  }

  /** @param queueLimit requests that may wait for a thread of a pool */
  protected RpcDispatcher(String name, Object accessFilter, int threads, int queueLimit) {
    this.name = name;
    this.accessFilter = accessFilter;
    this.threads = Math.max(1, threads);
    this.queueLimit = queueLimit;
  }

  /** Requests of the service run on the server's pool. */
  public void registerService(RpcServiceHandler handler) {
    register(handler, null);
  }

  /** Requests of the service run on a pool of its own with the given number of threads. */
  public void registerService(RpcServiceHandler handler, int workers) {
    register(handler, newExecutor(name + "-" + handler.getDeclaration().getInterfaceName(), workers));
  }

  public void register(RpcServiceHandler handler) {
    registerService(handler);
  }

  public void register(RpcServiceHandler handler, int workers) {
    registerService(handler, workers);
  }

  protected void register(RpcServiceHandler handler, Executor executor) {
    services.put((int) handler.getDeclaration().getInterfaceId(), new Registration(handler, executor));
  }

  protected ExecutorService newExecutor(String poolName, int workers) {
    ExecutorService executor = new ThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(queueLimit),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(poolName + "-%d")
            .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler()).build());
    executors.add(executor);
    return executor;
  }

  /** Starts the server's pool; requests arriving before are answered with RETRY. */
  public synchronized void start() {
    if (defaultExecutor == null) {
      defaultExecutor = newExecutor(name + "-rpc", threads);
    }
  }

  public void shutdown() {
    for (ExecutorService executor : executors) {
      executor.shutdown();
    }
  }

  /** The caller as the access filter identifies it, when the filter is an IdentityProvider. */
  public ClientIdentity authenticate(ClientIdentity identity) {
    return accessFilter instanceof IdentityProvider ? ((IdentityProvider) accessFilter).authenticate(identity) : identity;
  }

  /** Runs the request on its service's threads. */
  public void dispatch(RpcRequest request) {
    final int interfaceId = request.getHeader().getRequestHeader().getInterfaceId();
    final Registration registration = services.get(interfaceId);
    if (registration == null) {
      request.sendError(RPC$ErrorType.INVALID_INTERFACE_ID, RPC$POSIXErrno.POSIX_ERROR_NONE,
          "no service with interface id " + interfaceId);
      return;
    }
    Executor executor = registration.executor != null ? registration.executor : defaultExecutor;
    if (executor == null) {
      request.sendError(RPC$ErrorType.RETRY, RPC$POSIXErrno.POSIX_ERROR_NONE,
          "service " + name + " is not started yet");
      return;
    }
    execute(executor, request, registration.handler);
  }

  protected void execute(Executor executor, RpcRequest request, RpcServiceHandler handler) {
    try {
      executor.execute(() -> RequestDispatcher.dispatch(accessFilter, executor, request,
          request.getHeader(), handler));
    } catch (RejectedExecutionException e) {
      request.sendError(RPC$ErrorType.QUEUE_FULL, RPC$POSIXErrno.POSIX_ERROR_NONE,
          "request queue of " + name + " is full");
    }
  }

  /** The handler registered for the interface, or null. */
  protected RpcServiceHandler getHandler(int interfaceId) {
    Registration registration = services.get(interfaceId);
    return registration == null ? null : registration.handler;
  }

  @Override
  public void handleRequests(List<RpcRequest> requests) {
    for (RpcRequest request : requests) {
      dispatch(request);
    }
  }

  @Override
  public String getMethodName(int interfaceId, int procId) {
    Registration registration = services.get(interfaceId);
    if (registration == null) {
      return "n/a";
    }
    RpcServiceDeclaration declaration = registration.handler.getDeclaration();
    return declaration.getInterfaceName() + "." + declaration.getProcName(procId);
  }

  /** The thread pools of this dispatcher. */
  public List<ExecutorService> getRpcExecutors() {
    return executors;
  }
  @Override
  public String toString() {
    return "RpcDispatcher " + name + " " + services.keySet();
  }
}

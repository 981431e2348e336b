package com.peldavik.rpc.dispatch;

import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcServiceHandler;
import com.peldavik.rpc.server.RpcDispatcher;
import com.peldavik.rpc.service.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The {@link RpcDispatcher} of the metadata service: services may run on named stages, and a
 * replication service gets its requests through a router that picks the device.
 */
public class RpcServiceDispatcher extends RpcDispatcher {
  private final Object requestFactory;
  private final Map<Integer, Service> routers = new ConcurrentHashMap<>();

  /**
   * @param requestFactory creates the service's request objects (kept for its services)
   * @param unused passed as null by the metadata service
   * @param accessFilter network access filter of the service
   * @param queueLimit requests that may wait per pool
   */
  public RpcServiceDispatcher(String name, Object requestFactory, Object unused,
      Object accessFilter, int threads, int queueLimit) {
    super(name, accessFilter, threads, queueLimit);
    this.requestFactory = requestFactory;
  }

  /** A pool of its own for the services registered on it. */
  public WorkerStage createStage(String stageName, int threads, int queueLength, boolean fair) {
    return new WorkerStage(this, stageName, newExecutor(name + "-" + stageName, threads));
  }

  public void registerService(RpcServiceHandler handler, WorkerStage stage) {
    register(handler, stage.getExecutor());
  }

  /** Requests of the replication service go to the router first. */
  public void registerReplicationService(RpcServiceHandler service, Service router) {
    registerService(service);
    routers.put((int) service.getDeclaration().getInterfaceId(), router);
  }

  @Override
  public void dispatch(RpcRequest request) {
    Service router = routers.get(request.getHeader().getRequestHeader().getInterfaceId());
    if (router != null) {
      router.handleRequest(request);
    } else {
      super.dispatch(request);
    }
  }

  /** Runs the request's handler on the executor. */
  void runOn(Executor executor, RpcRequest request) {
    RpcServiceHandler handler = getHandler(request.getHeader().getRequestHeader().getInterfaceId());
    if (handler == null) {
      request.sendError(RPC$ErrorType.INVALID_INTERFACE_ID, RPC$POSIXErrno.POSIX_ERROR_NONE,
          "no service with interface id " + request.getHeader().getRequestHeader().getInterfaceId());
    } else {
      execute(executor, request, handler);
    }
  }

  @Override
  public String toString() {
    return super.toString() + " (" + requestFactory + ")";
  }
}

package com.peldavik.rpc.dispatch;

import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.rpc.service.RpcService;

import java.util.concurrent.ExecutorService;

/**
 * A thread pool of an RpcServiceDispatcher that services can be registered on; requests handed
 * to it directly run the handler registered for their interface.
 */
public class WorkerStage implements RpcService {
  private final RpcServiceDispatcher dispatcher;
  private final String name;
  private final ExecutorService executor;

  WorkerStage(RpcServiceDispatcher dispatcher, String name, ExecutorService executor) {
    this.dispatcher = dispatcher;
    this.name = name;
    this.executor = executor;
  }

  ExecutorService getExecutor() {
    return executor;
  }

  @Override
  public void handleRequest(RpcRequest request) {
    dispatcher.runOn(executor, request);
  }

  @Override
  public void start() {
  }

  @Override
  public void shutdown() {
    executor.shutdown();
  }

  @Override
  public String toString() {
    return "WorkerStage " + name;
  }
}

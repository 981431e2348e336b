package com.peldavik.rpc.service;

import com.peldavik.foundation.pbrpc.history.RpcRequest;

/**
 * Takes requests of a server and runs them (e.g. on its own threads).
 */
public interface RpcService {

  void handleRequest(RpcRequest request);

  void start();

  void shutdown();
}

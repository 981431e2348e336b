package com.peldavik.rpc.server;

/**
 * The {@link RpcDispatcher} under the name the web console service uses.
 */
public class RpcConnector extends RpcDispatcher {
  public RpcConnector(String name, Object accessFilter, int threads) {
    super(name, accessFilter, threads);
  }
}

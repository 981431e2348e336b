package com.peldavik.rpc;

/**
 * Transport to reach an endpoint.
 */
public enum RpcConnectionType {
  TCP,
  RDMA
}

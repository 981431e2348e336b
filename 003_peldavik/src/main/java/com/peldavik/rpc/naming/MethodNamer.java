package com.peldavik.rpc.naming;

/**
 * Names RPC methods by interface and procedure id.
 */
public interface MethodNamer {

  /** "INTERFACE.procedure", or "n/a" for unknown ids. */
  String getMethodName(int interfaceId, int procId);
}

/*
 * Holds a client identity and delegation credentials, both fixed in the constructor, and returns
 * them as an RpcCaller.
 */
package com.peldavik.rpc;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * A caller given by its identity and credentials.
 */
public class SimpleRpcCaller implements RpcCaller {
  private final ClientIdentity clientIdentity;
  private final RPC$UserCredentials credentials;

  /**
   * Neither argument is checked, so a null is stored and returned as null.
   */
  public SimpleRpcCaller(ClientIdentity clientIdentity, RPC$UserCredentials credentials) {
    this.clientIdentity = clientIdentity;
    this.credentials = credentials;
  }

  @Override
  public ClientIdentity getClientIdentity() {
    return clientIdentity;
  }

  @Override
  public RPC$UserCredentials getDelegationCredentials() {
    return credentials;
  }
}

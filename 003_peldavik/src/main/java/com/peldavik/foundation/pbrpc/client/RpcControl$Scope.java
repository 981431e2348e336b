package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

/**
 * Returned by the RpcControl.with... methods: closing it puts the thread's delegation
 * credentials, delegation bytes and retry behavior back to the values it saved.
 */
public class RpcControl$Scope implements AutoCloseable {
  private final RPC$UserCredentials credentials;
  private final byte[] delegationBytes;
  private final RetryOptions$RetryBehavior retryBehavior;

  RpcControl$Scope(RPC$UserCredentials credentials, byte[] delegationBytes,
      RetryOptions$RetryBehavior retryBehavior) {
    this.credentials = credentials;
    this.delegationBytes = delegationBytes;
    this.retryBehavior = retryBehavior;
  }

  @Override
  public void close() {
    RpcControl.threadCredentials.set(credentials);
    RpcControl.threadDelegationBytes.set(delegationBytes);
    RpcControl.threadRetryBehavior.set(retryBehavior);
  }
}

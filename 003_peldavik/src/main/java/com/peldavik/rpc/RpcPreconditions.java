package com.peldavik.rpc;

/**
 * The checks and error responses of {@link RpcChecks}, under the name its callers use.
 */
public final class RpcPreconditions extends RpcChecks {
  private RpcPreconditions() {
  }
}

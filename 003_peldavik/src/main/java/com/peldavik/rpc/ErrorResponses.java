package com.peldavik.rpc;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The error responses of {@link RpcChecks}, and which errors are worth no further attempt.
 */
public final class ErrorResponses extends RpcChecks {
  private ErrorResponses() {
  }

  /** True for errors that repeating the operation cannot cure: those the retry policy never retries. */
  public static boolean shouldAbandon(RPC$RPCHeader$ErrorResponse error) {
    return !RetryPolicy.defaultRetryableErrors.contains(error.getErrorType());
  }
}

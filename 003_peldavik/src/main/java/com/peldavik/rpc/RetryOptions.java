package com.peldavik.rpc;

import com.peldavik.proto.RPC$ErrorType;

import java.util.Set;

/**
 * Retry settings of a channel or of one request: the behavior, and optionally which errors are
 * retried, which move the call to another target, and the backoff. Null selects RetryPolicy's
 * defaults.
 */
public class RetryOptions {
  private final Set<RPC$ErrorType> retryableErrors;
  private final Set<RPC$ErrorType> switchableErrors;
  private final BackoffStrategy backoff;
  private final RetryOptions$RetryBehavior retryBehavior;

  public RetryOptions(Set<RPC$ErrorType> retryableErrors, Set<RPC$ErrorType> switchableErrors,
      BackoffStrategy backoff, RetryOptions$RetryBehavior retryBehavior) {
    this.retryableErrors = retryableErrors;
    this.switchableErrors = switchableErrors;
    this.backoff = backoff;
    this.retryBehavior = retryBehavior;
  }

  /** The behavior with the default error sets and backoff. */
  public static RetryOptions fromBehavior(RetryOptions$RetryBehavior retryBehavior) {
    return new RetryOptions(null, null, null, retryBehavior);
  }
  public Set<RPC$ErrorType> getRetryableErrors() {
    return retryableErrors;
  }

  public Set<RPC$ErrorType> getSwitchableErrors() {
    return switchableErrors;
  }

  public BackoffStrategy getBackoff() {
    return backoff;
  }

  public RetryOptions$RetryBehavior getRetryBehavior() {
    return retryBehavior;
  }

  @Override
  public String toString() {
    return retryBehavior + (retryableErrors != null ? " retryable" + retryableErrors : "")
        + (switchableErrors != null ? " switchable" + switchableErrors : "");
  }
}

package com.peldavik.rpc;

/**
 * How a failed RPC is retried (see RetryPolicy).
 */
public enum RetryOptions$RetryBehavior {
  /** No retries; only the first redirect is followed. */
  NEVER,
  /** Retryable errors are retried, each target once for the same error. */
  ONCE_PER_TARGET,
  /** Retryable errors are retried without limit. */
  INFINITELY,
  /** Retryable errors are retried for a limited time (rpc.interactiveRetryTimeout). */
  INTERACTIVE
}

package com.peldavik.rpc;

import com.peldavik.constants.TimeConstant;

import java.util.concurrent.TimeUnit;

/**
 * Exponential backoff between retries: the delay starts at the initial value and doubles with
 * each further error, up to the maximum.
 */
public class BackoffStrategy {
  private static final TimeConstant initialRetryDelay =
      new TimeConstant("rpc.initialRetryDelay", 100, TimeUnit.MILLISECONDS);
  private static final TimeConstant maxRetryDelay =
      new TimeConstant("rpc.maxRetryDelay", 5, TimeUnit.SECONDS);

  private final long initialDelayMs;
  private final long maxDelayMs;

  public BackoffStrategy(long initialDelayMs, long maxDelayMs) {
    this.initialDelayMs = initialDelayMs;
    this.maxDelayMs = maxDelayMs;
  }

  static BackoffStrategy createDefault() {
    return new BackoffStrategy(initialRetryDelay.getInMs(), maxRetryDelay.getInMs());
  }

  long initialDelay() {
    return initialDelayMs;
  }

  /** Doubles the delay; 0 (no delay yet) gives the initial delay. */
  long nextDelay(long currentDelayMs) {
    return currentDelayMs <= 0 ? initialDelayMs : Math.min(2 * currentDelayMs, maxDelayMs);
  }

  @Override
  public String toString() {
    return "backoff " + initialDelayMs + ".." + maxDelayMs + " ms";
  }
}

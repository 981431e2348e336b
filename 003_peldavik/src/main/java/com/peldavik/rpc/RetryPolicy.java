/*
 * Decides, for one RPC call, whether a failed attempt is retried and whether the next attempt may
 * go to another target, using the counters a RetryState has gathered. The retry behavior, the
 * retryable and switchable error sets and the BackoffStrategy are fixed at construction from
 * RetryOptions. shouldRetry dispatches on the behavior, shouldSwitchTarget tests the latest error
 * against the switchable set, and shouldRetryAfterAttempt adds a condition for redirects and
 * slow-retry errors. Every decision reads the latest error type, so the RetryState must have
 * recorded the error through recordError before the policy is asked.
 */
package com.peldavik.rpc;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RetryPolicy {
  /**
   * Limit for INTERACTIVE, measured from the RetryState's start time; the default is 15 seconds.
   */
  private final static TimeConstant interactiveRetryTimeout =
      new TimeConstant("rpc.interactiveRetryTimeout", 15L, TimeUnit.SECONDS);

  static public final Set<RPC$ErrorType> noErrors = Collections.emptySet();
  /**
   * Used when RetryOptions gives no set; an error outside it ends retries under every behavior
   * except NEVER.
   */
  static public final Set<RPC$ErrorType> defaultRetryableErrors =
      Collections.unmodifiableSet(
          EnumSet.of(
              RPC$ErrorType.OUT_OF_QUOTA,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_23,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_24,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_25,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_26,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_27,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_28,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_29,
              RPC$ErrorType.NOT_ENOUGH_RESOURCES,
              RPC$ErrorType.RETRY,
              RPC$ErrorType.REDIRECT,
              RPC$ErrorType.IO_ERROR,
              RPC$ErrorType.NETWORK_ERROR,
              RPC$ErrorType.TIMEOUT,
              RPC$ErrorType.QUEUE_FULL,
              RPC$ErrorType.STORAGE_ERROR,
              RPC$ErrorType.CAPABILITY_INVALID,
              RPC$ErrorType.DEVICE_NOT_AVAILABLE,
              RPC$ErrorType.DEVICE_FULL,
              RPC$ErrorType.DEVICE_NOT_IN_XLOC,
              RPC$ErrorType.REPLICA_SET_OUTDATED,
              RPC$ErrorType.INTERNAL_SERVER_ERROR,
              RPC$ErrorType.NO_LOCAL_ENTITY,
              RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
              RPC$ErrorType.UNKNOWN_RPC_TARGET,
              RPC$ErrorType.COMMIT_ID_MISMATCH,
              RPC$ErrorType.RPC_CHECKSUM_ERROR,
              RPC$ErrorType.EPOCH_CHANGE_FAILED,
              RPC$ErrorType.LOCK_EXPECTED,
              RPC$ErrorType.MAJORITY_INACCESSIBLE,
              RPC$ErrorType.INVALID_STATE,
              RPC$ErrorType.DEVICE_IO_ERROR
          ));

  /**
   * Every entry is also in the default retryable set; under ONCE_PER_TARGET, only these errors are
   * capped by the per-target and consecutive-error flags.
   */
  static public final Set<RPC$ErrorType> defaultSwitchableErrors =
      Collections.unmodifiableSet(
          EnumSet.of(
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_23,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_24,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_25,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_26,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_27,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_28,
              RPC$ErrorType.UNKNOWN_FUTURE_ERROR_29,
              RPC$ErrorType.REDIRECT,
              RPC$ErrorType.IO_ERROR,
              RPC$ErrorType.NETWORK_ERROR,
              RPC$ErrorType.STORAGE_ERROR,
              RPC$ErrorType.CAPABILITY_INVALID,
              RPC$ErrorType.DEVICE_NOT_AVAILABLE,
              RPC$ErrorType.DEVICE_NOT_IN_XLOC,
              RPC$ErrorType.REPLICA_SET_OUTDATED,
              RPC$ErrorType.INTERNAL_SERVER_ERROR,
              RPC$ErrorType.NO_LOCAL_ENTITY,
              RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
              RPC$ErrorType.UNKNOWN_RPC_TARGET,
              RPC$ErrorType.TIMEOUT,
              RPC$ErrorType.EPOCH_CHANGE_FAILED,
              RPC$ErrorType.DEVICE_IO_ERROR
          ));

  /**
   * RetryState counts runs of these errors and limits backoff growth during them;
   * shouldRetryAfterAttempt compares that run with the attempt number.
   */
  static public final Set<RPC$ErrorType> slowRetryErrors =
      Collections.unmodifiableSet(
          EnumSet.of(
              RPC$ErrorType.REDIRECT,
              RPC$ErrorType.DEVICE_NOT_AVAILABLE,
              RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
              RPC$ErrorType.NETWORK_ERROR,
              RPC$ErrorType.UNKNOWN_RPC_TARGET,
              RPC$ErrorType.TIMEOUT,
              RPC$ErrorType.RPC_CHECKSUM_ERROR
          ));

  public final static Set<RPC$ErrorType> connectionErrors =
      Collections.unmodifiableSet(
          EnumSet.of(
              RPC$ErrorType.DEVICE_NOT_AVAILABLE,
              RPC$ErrorType.UNKNOWN_RPC_TARGET,
              RPC$ErrorType.INVALID_INTERFACE_ID,
              RPC$ErrorType.NETWORK_ERROR,
              RPC$ErrorType.NO_LOCAL_ENTITY ));


  private final static BackoffStrategy defaultBackoff =
      BackoffStrategy.createDefault();

  private final Set<RPC$ErrorType> retryableErrors;
  private final Set<RPC$ErrorType> switchableErrors;
  private final BackoffStrategy backoff;
  private final RetryOptions$RetryBehavior behavior;

  /**
   * Each null option is replaced by the matching static default.
   */
  RetryPolicy(RetryOptions opt) {
    this.behavior = opt.getRetryBehavior();
    this.retryableErrors = opt.getRetryableErrors() == null ?
        defaultRetryableErrors : opt.getRetryableErrors();
    this.switchableErrors = opt.getSwitchableErrors() == null ?
        defaultSwitchableErrors : opt.getSwitchableErrors();
    this.backoff = opt.getBackoff() == null ? defaultBackoff : opt.getBackoff();
  }

  RetryOptions$RetryBehavior getBehavior() {
    return behavior;
  }

  boolean shouldRetry(RetryState state) {
    switch(behavior) {
      case NEVER:
        // NEVER follows only the first redirect in a row; any other error, or a second redirect in
        // a row, ends the call.
        return state.getRedirectsInARow() == 1;
      case ONCE_PER_TARGET:
        return shouldRetryOncePerTarget(state);
      case INFINITELY:
        return retryableErrors.contains(state.getLatestErrorType());
      case INTERACTIVE:
        if (!retryableErrors.contains(state.getLatestErrorType())) {
          return false;
        }
        // Example: a call started at 1,000 ms that fails at 17,000 ms has 16,000 ms elapsed, which
        // is not below 15,000, so retries stop.
        long elapsedTime = TimeSync.getMillis() - state.getStartTimeMs();
        return elapsedTime < interactiveRetryTimeout.getInMs();
    }
    throw new IllegalArgumentException("invalid retry behavior: " + behavior);
  }

  /**
   * If the remote error is eligible to re-send the message to another target.
   */
  final boolean shouldSwitchTarget(RetryState state) {
    return switchableErrors.contains(state.getLatestErrorType());
  }

  /**
   * Retryable errors outside the switchable set, such as OUT_OF_QUOTA, QUEUE_FULL or RETRY, are
   * retried without limit. Switchable ones stop once RetryState reports a second redirect in a
   * row, the same message from the same address again, or more than three RetryOtherImmediately in
   * a row.
   */
  private boolean shouldRetryOncePerTarget(RetryState state) {
    if (!retryableErrors.contains(state.getLatestErrorType())) {
      return false;
    }
    if (!retryableErrors.contains(state.getLatestErrorType()) ||
        switchableErrors.contains(state.getLatestErrorType())) {
      return !state.isSeveralConsecutiveRedirects() &&
          !state.isTargetTriedMoreThanOnce() &&
          !state.isSeveralConsecutiveRetryOtherImmediately();
    } else {
      return true;
    }
  }

  /**
   * For a REDIRECT, true only from the second one in a row. For a slow-retry error, true while the
   * run is at least the recorded attempt number: a TIMEOUT recorded with attempt 0 gives run 1 and
   * number 1, so true; a first TIMEOUT recorded with attempt 2 gives run 1 and number 3, so false.
   */
  boolean shouldRetryAfterAttempt(RetryState state) {
    if (state.getLatestErrorType() == RPC$ErrorType.REDIRECT) {
      return state.getRedirectsInARow() > 1;
    } else if (slowRetryErrors.contains(state.getLatestErrorType())) {
      return state.getNoDelayErrorsInARow() >= state.getAttemptNumber();
    } else {
      return true;
    }
  }


  final BackoffStrategy getBackoff() {
    return backoff;
  }

  @Override
  public String toString() {
    // The retry behavior is not part of this text.
    String eligibleForRetries = "retryable" + Arrays.toString(retryableErrors.toArray());
    String eligibleForSwitches = "switchable" + Arrays.toString(switchableErrors.toArray());
    return eligibleForRetries + " / " + eligibleForSwitches + " / " + backoff.toString();
  }

}

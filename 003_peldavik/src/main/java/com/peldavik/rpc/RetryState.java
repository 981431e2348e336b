/*
 * Accumulates what the attempts of one RPC call have seen: the latest error, the run lengths of
 * redirects, RetryOtherImmediately and slow-retry errors, the current backoff delay, and the
 * target/message pairs that already failed. recordError updates all of it, and RetryPolicy reads
 * it through the getters. The start time is taken when the object is created.
 */
package com.peldavik.rpc;

import com.google.common.collect.Sets;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;

import java.net.InetSocketAddress;
import java.util.Set;

public class RetryState {
  /**
   * The flag is set on the fourth RetryOtherImmediately in a row, since the test is strictly
   * greater than this value.
   */
  static final int MAX_RETRY_OTHER_IMMEDIATELY = 3;
  private long startTimeMs  = TimeSync.getMillis();
  private int attempt;
  private RPC$ErrorType latestErrorType;
  private long retryDelayInMs;
  private int redirectsInARow;
  private int noDelayErrorsInARow;
  private int retryOtherImmediatelyInARow;
  private int attemptNumber;
  private Set<String> targetsWithErrors;
  private boolean targetTriedMoreThanOnce;
  private boolean severalConsecutiveRedirects;
  private boolean severalConsecutiveRetryOtherImmediately;

  void recordError(RPC$ErrorType errorType, String errorMessage,
                   InetSocketAddress remoteAddress, BackoffStrategy backoff,
                   int attemptNumber) {
    // Stored one higher than passed, so an attempt passed as 0 is recorded as 1.
    this.attemptNumber = attemptNumber + 1;
    if (RetryPolicy.slowRetryErrors.contains(errorType)) {
      noDelayErrorsInARow++;
    } else {
      noDelayErrorsInARow = 0;
    }
    // REDIRECT and RETRY_OTHER_IMMEDIATELY each extend their own run and end the other; neither
    // advances attempt or the backoff, and only other errors clear the two "several consecutive"
    // flags.
    if (errorType == RPC$ErrorType.REDIRECT) {
      redirectsInARow++;
      retryOtherImmediatelyInARow = 0;
    } else if (errorType == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
      redirectsInARow = 0;
      retryOtherImmediatelyInARow++;
    } else {
      redirectsInARow = 0;
      retryOtherImmediatelyInARow = 0;
      severalConsecutiveRedirects = false;
      severalConsecutiveRetryOtherImmediately = false;
      // Backoff but only as much as noDelayErrorsInARow
      if (noDelayErrorsInARow == 0 ||
          noDelayErrorsInARow > this.attemptNumber) {
        this.retryDelayInMs = backoff.nextDelay(retryDelayInMs);
      }
      // Only errors other than the two run types count here; resetAttempt returns it to 0.
      this.attempt++;
    }
    // A change of error type restarts the delay at the initial value, overriding any growth just
    // computed. For example, a first IO_ERROR sets the initial delay, a second one grows it, and a
    // following STORAGE_ERROR resets it.
    if (this.latestErrorType != errorType) {
      this.retryDelayInMs = backoff.initialDelay();
    }
    this.latestErrorType = errorType;
    // Track consecutive target retries, and redirects, but not consecutive
    // RetryOtherImmediately errors, because we want to retry the same
    // target multiple times for these. If the latest error is a Redirect or a
    // RetryOtherImmediately, we can not assume we have just heard anything from a new target yet.
    if (redirectsInARow == 0 && retryOtherImmediatelyInARow == 0) {
      assert errorType != RPC$ErrorType.REDIRECT;
      assert errorType != RPC$ErrorType.RETRY_OTHER_IMMEDIATELY;
      if (this.targetsWithErrors == null) {
        this.targetsWithErrors = Sets.newHashSet();
      }
      // Set.add returns false on a repeat, so the flag is true exactly when this message from this
      // address was recorded before.
      this.targetTriedMoreThanOnce = !this.targetsWithErrors.add(
          errorMessage + "/" + remoteAddress);
    } else if (redirectsInARow > 1) {
      assert errorType == RPC$ErrorType.REDIRECT;
      this.severalConsecutiveRedirects = true;
    } else if (retryOtherImmediatelyInARow > MAX_RETRY_OTHER_IMMEDIATELY) {
      this.severalConsecutiveRetryOtherImmediately = true;
    }
  }


  int getAttempt() {
    return attempt;
  }

  void resetAttempt() {
    attempt = 0;
  }

  int getRedirectsInARow() {
    return redirectsInARow;
  }

  int getNoDelayErrorsInARow() {
    return noDelayErrorsInARow;
  }

  int getAttemptNumber() {
    return attemptNumber;
  }

  long getRetryDelayInMs() {
    return retryDelayInMs;
  }

  RPC$ErrorType getLatestErrorType() {
    return latestErrorType;
  }

  boolean isTargetTriedMoreThanOnce() {
    return targetTriedMoreThanOnce;
  }

  boolean isSeveralConsecutiveRedirects() {
    return severalConsecutiveRedirects;
  }

  boolean isSeveralConsecutiveRetryOtherImmediately() {
    return severalConsecutiveRetryOtherImmediately;
  }

  long getStartTimeMs() {
    return startTimeMs;
  }

  @Override
  public String toString() {
    return  "latestErrorType: " + latestErrorType
        + ", attempt: " + attempt
        + ", redirectsInARow: " + redirectsInARow
        + ", retryOtherImmediatelyInARow: " + retryOtherImmediatelyInARow
        + ", noDelayErrorsInARow: " + noDelayErrorsInARow
        + ", retryDelayInMs: " + retryDelayInMs
        + ", targetsWithErrors: " + targetsWithErrors
        + ", targetTriedMoreThanOnce: " + targetTriedMoreThanOnce
        + ", severalConsecutiveRedirects: " + severalConsecutiveRedirects
        + ", severalConsecutiveRetryOtherImmediately: " + severalConsecutiveRetryOtherImmediately;
  }
}

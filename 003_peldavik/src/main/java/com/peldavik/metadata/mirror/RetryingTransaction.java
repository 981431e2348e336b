package com.peldavik.metadata.mirror;

import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;

import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * A wrapper for transactions that silently retries the passed code if the transaction is aborted.
 *
 */
public abstract class RetryingTransaction<T> {
  private final static TimeConstant retryTime =
      new TimeConstant("metadata.transactionWrapperRetryTime", 10L, TimeUnit.MILLISECONDS);

  private final static Counter2 abortCounter =
      new Counter2("/metadata/transaction_wrapper_abort_counter", Metrics$MetricDescription$Unit.NO_UNIT,
          "Counter for transaction aborts");

  /**
   * Implement the code to be retried transparently.
   *
   * @return The result of the transaction.
   * @throws ErrorResponseException
   */
  public abstract T execute() throws ErrorResponseException;

  /**
   * Execute {@link #execute()}, retrying it on aborts.
   *
   * @return The result of {@link #execute()}.
   */
  @SneakyThrows
  public T executeWithRetry() {
    // Retries without limit. Only TransactionAbortException loops; any other exception, including
    // ErrorResponseException, reaches the caller at once.
    for (;;) {
      try {
        return execute();
      } catch (TransactionAbortException abort) {
        try {
          // Waits the configured retry time, 10 ms by default, before the next attempt.
          Thread.sleep(retryTime.getInMs());
        } catch (InterruptedException e) {
          // Restores the interrupt flag so callers still see it, then ends the loop with an error
          // instead of retrying.
          Thread.currentThread().interrupt();
          throw new ErrorResponseException(
              RPC$ErrorType.INTERNAL_SERVER_ERROR, "Interrupted transaction retry wait, likely due to shutdown");
        }
        // Counted only after a full wait, so an interrupted retry is not counted.
        abortCounter.increment();
      }
    }
  }


}

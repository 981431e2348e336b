package com.peldavik.metadata;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RequestExecutor;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcServiceHandler;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Applies the request. If a {@link TransactionAbortException} is thrown, the request is executed
 * again after a randomized back-off until the transaction timeout expires; then an error is sent.
 * This logic handles transaction collision by retries.
 */
public class TransactionRetryHandler implements RequestExecutor {
  /**
   * Performance counter to track transaction collisions.
   */
  private static final Counter2 collisionCounter = new Counter2(
      "/metadata/transaction_collisions",
      Metrics$MetricDescription$Unit.NO_UNIT, "Number of metadata operations causing transaction "
      + "collisions at database level");

  /**
   * Counter to track how often we ended up aborting a transaction
   * after having exhausted the retry loop.
   */
  private static final Counter2 retryCounter = new Counter2(
      "/metadata/transaction_collision_retries", Metrics$MetricDescription$Unit.NO_UNIT,
      "Number of retries induced on metadata operations due to repeated transaction collisions at database "
      + "level");

  /**
   * Time after which a colliding request is no longer retried.
   */
  private static final TimeConstant transactionTimeout = new TimeConstant("metadata.transactionTimeout",
      5L, TimeUnit.SECONDS);

  /**
   * Base delay to wait before retrying.
   */
  private static final TimeConstant retryDelay = new TimeConstant("metadata.transactionRetryDelay",
      5L, TimeUnit.MILLISECONDS);

  /**
   * Each sleep is randomized by a factor in [1 - f, 1 + f], where f is this value.
   */
  private static final DoubleConstant retryDelayRandomFactor = new DoubleConstant(
      "metadata.transactionRetryDelayRandomFactor", 0.25);

  /**
   * Factor by which the retry delay grows with each retry.
   */
  private static final DoubleConstant retryFactor = new DoubleConstant("metadata.transactionRetryFactor", 1.5);

  /**
   * Repeats handler.call until it returns, until an ErrorResponseException is thrown, or until the
   * total time since startMs reaches transactionTimeout.
   */
  @Override
  public void executeWithRetry(RpcServiceHandler handler, int operationType,
      RpcCall unregisteredCall, Message request, ReusableBuffer responseBuffer)
      throws IOException, InterruptedException {
    try {
      // The timeout is measured with the wall clock. It covers all attempts and sleeps together,
      // not each attempt alone.
      long startMs = System.currentTimeMillis();

      int retries = 0;
      while (true) {
        try {
          handler.call(operationType, unregisteredCall, request, responseBuffer);
          break;
        } catch (TransactionAbortException e) {
          String[] labels =
              {"ifc=" + handler.getDeclaration().getInterfaceName(), "op="
                  + handler.getDeclaration().getProcName(operationType)};
          // Every collision is counted, including the one that ends the loop.
          collisionCounter.add(labels, 1);
          long timeoutMs = transactionTimeout.getInMs();
          long elapsedMs = System.currentTimeMillis() - startMs;
          // The check runs after a failed attempt, so at least one attempt always runs. A
          // collision after the timeout ends in an error response and is not retried.
          if (elapsedMs >= timeoutMs) {
            String message =
                "Transaction aborted for RPC request " + handler.getDeclaration().getInterfaceId()
                    + "/" + operationType + "(" + unregisteredCall.getRequestId() + ") after "
                    + elapsedMs + " milliseconds and " + retries + " retries: " + e.getMessage();
            // Counts only the requests that gave up once the timeout had passed.
            retryCounter.add(labels, 1);
            Logging.logMessage(Logging.LEVEL_WARN, this, "%s", message);
            respondWithError(unregisteredCall, RpcChecks.error(message));
            break;
          }

          // retries++ passes the count from before the increment, so the first backoff uses a
          // growth factor of 1.5^0 = 1.
          long backoffMillis = computeBackoff(timeoutMs, elapsedMs,
                  retryDelay.getInMs(), retryDelayRandomFactor.get(), retryFactor.get(), retries++);
          try {
            Thread.sleep(backoffMillis);
          } catch (InterruptedException ie) {
            // The interrupt status is restored and the loop continues. Later sleeps then throw at
            // once, so retries go on without delay until the timeout.
            Thread.currentThread().interrupt();
          }
        }
      }
    } catch (ErrorResponseException e) {
      // An ErrorResponseException from any attempt stops the retries at once.
      respondWithError(unregisteredCall, e.getErrorResponse());
    }
  }

  private void respondWithError(RpcCall unregisteredCall, RPC$RPCHeader$ErrorResponse errorResponse) {
    if (errorResponse.getErrorType() == RPC$ErrorType.INTERNAL_SERVER_ERROR) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Responding with internal server error %s",
          TextFormat.shortDebugString(errorResponse));
    }
    unregisteredCall.sendErrorResponse(errorResponse);
  }

  /** Utility method to compute backoff delay. It takes into account the remaining time until the
   *  timeout.
   */
  long computeBackoff(long timeoutMs, long elapsedMs, long retryDelayBaseMs,
                      double retryDelayRandomFactor, double retryFactor, int retries) {
    final double randomFactor;
    // A factor of 0 or less turns off jitter. nextDouble needs origin < bound, and its upper bound
    // is exclusive.
    if (retryDelayRandomFactor > 0) {
      randomFactor = ThreadLocalRandom.current().nextDouble(
              1 - retryDelayRandomFactor, 1 + retryDelayRandomFactor);
    } else {
      randomFactor = 1;
    }
    // Example with the defaults: at retries=2 the delay is 5 * 2.25 = 11.25 ms, times a factor in
    // [0.75, 1.25), giving 8 to 14 ms after truncation. The result is capped at the remaining time
    // and is never negative.
    long backoffMillis = Math.max(0,
            Math.min((long)(retryDelayBaseMs
                            * (Math.pow(retryFactor, retries) * randomFactor)),
                     timeoutMs - elapsedMs));
    return backoffMillis;
  }
}

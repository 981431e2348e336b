/*
 * Hashes upload buffers on an executor so hashing overlaps with reading, keeping at most one hash
 * task in flight. Each update, digest and close first waits for that task, and the final digest
 * and cleanup are delegated to the wrapped SyncDigest.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.MetricTimer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

class AsyncDigestStream implements DigestStream {


  final SyncDigest syncDigest;


  private final ExecutorService executor;


  /**
   * Future of the one hash task that may still be running, or null.
   */
  private Future pending;


  private volatile boolean digested;



  AsyncDigestStream(ExecutorService executor, SyncDigest syncDigest) {
    this.syncDigest = syncDigest;
    this.executor = executor;
  }


  /**
   * @param buffer to hash, or null when done.
   */
  @Override
  public void update(ReusableBuffer buffer) {
    // Waiting first keeps hashes in submission order and lets the caller reuse the previously
    // submitted buffer; null only waits.
    awaitPending();
    if (buffer != null) {
      pending = executor.submit(new HashTask(this, buffer));
    }
  }



  @Override
  public byte[] digest() {
    assert (!digested);
    digested = true;
    awaitPending();
    return syncDigest.digest();
  }



  @Override
  public void close() {
    try {
      awaitPending();
    } finally {
      pending = null;
      // Closes the wrapped digest even when waiting failed.
      syncDigest.close();
    }
  }


  @SneakyThrows
  private void awaitPending() {
    final MetricTimer opMetric =
        DigestFactory.hashLatencyMetric.startTimer();
    try {
      if (pending != null) {
        try {
          // Task failures and interrupts surface as IOException, thrown undeclared through
          // SneakyThrows; the interrupt flag is restored first.
          pending.get();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException(e);
        } catch (ExecutionException e) {
          throw new IOException(e);
        }
        pending = null;
      }
    } finally {
      // Wait time is recorded under op=wait even when nothing was pending.
      opMetric.stop(MetricOp.WAIT.toString());
    }
  }
}

/*
 * Runs one publication cycle on the scheduler and then reschedules itself with the delay computed
 * by the tracker. It stores each new future in publisher.nextRun, and the chain continues until
 * the scheduler rejects a schedule call.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.logging.Logging;

import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

class PublicationTask implements Runnable {
  final AccountingPublisher publisher;

  PublicationTask(final AccountingPublisher publisher) {
    this.publisher = publisher;
  }

  @Override
  public void run() {
    // An empty list asks for usage of every volume, and publish catches its own failures, so the
    // reschedule below is always reached.
    publisher.publish(Collections.<ByteString>emptyList());
    long interval = publisher.tracker.computeNextInterval();
    try {
      publisher.nextRun = publisher.scheduler.schedule(this, interval, 
          TimeUnit.MILLISECONDS);
      AccountingPublisher.NEXT_PUBLICATION_INTERVAL.set(interval);
    } catch (RejectedExecutionException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not schedule next accounting publication: %s", e);
      AccountingPublisher.NEXT_PUBLICATION_INTERVAL.set(-1);
    }
  }
}

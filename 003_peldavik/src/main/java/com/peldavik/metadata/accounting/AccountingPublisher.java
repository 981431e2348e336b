/*
 * Serves accounting usage to subscribed RPC streams and keeps a periodic publication running.
 * submit registers a call on the CredentialNotifier, with a ResponsePublisher as its stream, and
 * then starts the publication chain if it has not started yet. PublicationTask reads tracker,
 * scheduler and nextRun from this object to reschedule itself. Volume rename and delete events
 * push usage for one volume through notifyChanged, while publish pushes the given ids through
 * publishNow. The notifier is built on the same scheduler as the task chain, so shutdown stops
 * both.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.metadata.VolumeListener;
import com.peldavik.proto.MRCMANAGEMENT$StreamAccountingResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.rpc.RpcCall;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AccountingPublisher implements VolumeListener {

  final static GaugeMetric LAST_PUBLICATION_TIMESTAMP = new GaugeMetric(
      "/mrc/volume/accounting_publisher/last_publication_timestamp",
      Metrics$MetricDescription$Unit.MILLISECONDS,
      "Timestamp of the last publication of accounting informations.");

  final static GaugeMetric NEXT_PUBLICATION_INTERVAL = new GaugeMetric(
      "/mrc/volume/accounting_publisher/next_publication_interval_ms",
      Metrics$MetricDescription$Unit.MILLISECONDS,
      "Next publication interval in millisecond.");

  private final CredentialNotifier eventExecutor;
  final AccountingTracker tracker;

  final ScheduledExecutorService scheduler;
  private final CredentialResponseStream publisher;
  private final UsageCollector collector;
  /**
   * Null until the first successful schedule. After that, each PublicationTask run overwrites it
   * with the newest future, so it stays non-null and scheduleNext never starts a second chain.
   */
  ScheduledFuture nextRun;

  public AccountingPublisher(UsageCollector collector,
      AccountingTracker tracker, ScheduledExecutorService scheduler) {
    this.eventExecutor =
        new CredentialNotifier("accounting-event", scheduler);
    this.tracker = tracker;
    this.scheduler = scheduler;
    this.collector = collector;
    this.publisher = new ResponsePublisher(this,
        MRCMANAGEMENT$StreamAccountingResponse.getDefaultInstance(), collector);
  }

  /**
   * The call is subscribed before scheduling, so the immediate first publication already sees it.
   */
  public void submit(String liveGauge, RpcCall rpcCall) {
    eventExecutor.subscribe(liveGauge, rpcCall, publisher, null);
    scheduleNext();
  }

  /**
   * After shutdownNow, any later schedule call throws RejectedExecutionException. scheduleNext and
   * PublicationTask catch this, log it and set the interval gauge to -1.
   */
  public synchronized void shutdown() {
    scheduler.shutdownNow();
    eventExecutor.closeAll();
  }

  /**
   * Synchronized, so two concurrent submit calls cannot both see nextRun as null. The zero delay
   * runs the first publication at once. If scheduling is rejected, nextRun stays null and the next
   * submit tries again.
   */
  private synchronized void scheduleNext() {
    if (nextRun != null) {
      return;
    }
    try {
      nextRun =
          scheduler.schedule(new PublicationTask(this), 0, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not schedule next accounting publication: %s", e);
      NEXT_PUBLICATION_INTERVAL.set(-1);
    }
  }

  /** A renamed volume's usage is published again under its new name. */
  @Override
  public void onVolumeRenamed(ByteString volumeUuidBytes) {
    publishVolume(volumeUuidBytes);
  }

  /** A deleted volume's last usage is published, so the streams learn it is gone. */
  @Override
  public void onVolumeDeleted(ByteString volumeUuidBytes) {
    publishVolume(volumeUuidBytes);
  }

  public void publishVolume(ByteString volumeId) {
    publisher.notifyChanged(eventExecutor, Collections.singleton(volumeId));
  }
  
  /**
   * Catches everything it can: expected read errors are dropped, other ErrorResponseExceptions are
   * logged as warnings and any other Throwable is reported. PublicationTask depends on this to
   * reach its rescheduling step after a failed publication.
   */
  public void publish(Collection<ByteString> buildUsage) {
    try {      
      publisher.publishNow(eventExecutor, buildUsage);
    } catch (ErrorResponseException e) {
      if (!ReadTransaction.isExpected(e))
        Logging.logMessage(
            Logging.LEVEL_WARN, this, "Could not publish accounting stream response: %s", 
            e.getMessage());
    } catch (Throwable e) {
      ErrorReporter.report(e);
    }
  }

  public StreamRegistry getEventExecutor() {
    return eventExecutor;
  }

  /** The collector the published usage is read from. */
  public UsageCollector getCollector() {
    return collector;
  }
}

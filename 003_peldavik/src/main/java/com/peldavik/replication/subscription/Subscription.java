/*
 * Streams one database's change batches to a single RPC subscriber in LSN order. onBatch sends a
 * batch that follows lastSentLsn or parks it in a bounded TreeSet backlog, and after each send it
 * drains backlogged batches that now follow. sendBatch records the end LSN of each batch it sends
 * and attaches a SubscriptionCallback, so a closed connection leads to removal. cancel sends one
 * final message, after which sends are skipped, and sendHeartbeat reports an LSN without any data.
 */
package com.peldavik.replication.subscription;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.db.log.entry.LogEntryType;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.MetricFamily;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.proto.DBREPLICATION$StreamDatabaseChangesResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcCall;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

public class Subscription {

  private static final MetricFamily lastPublishedLsnMetric =
      new MetricFamily("/db/replication/last_published_lsn",
                       "Most recently published LSN");

  private static final IntegerConstant reorderBufferLimit =
      new IntegerConstant("db.async.reorderBufferLimit", 100);

  private final SubscriptionManager manager;
  private final String id;
  private final String databaseName;
  private final RpcCall connection;
  /**
   * Package-visible so SubscriptionCallback can log it; it stays NONE until the first send, which
   * lets the first batch through without the ordering check.
   */
  volatile LogSequenceNumber lastSentLsn;
  /**
   * Set once by cancel and checked by sendBatch, so no data follows the final response.
   */
  private volatile boolean cancelled;
  private final StringMetric lsnMetric;
  /**
   * list of pending batches that have arrived out of order
   */
  private TreeSet<PendingBatch> backlog;
  /**
   * for instrumentation purposes only
   */
  private volatile long backlogLength;
  /**
   * Carries only the database name; every data, heartbeat and final response is built from it.
   */
  private final DBREPLICATION$StreamDatabaseChangesResponse responseTemplate;

  Subscription(SubscriptionManager manager, String id, String databaseName,
               RpcCall connection) {
    this.manager = manager;
    this.id = id;
    this.databaseName = databaseName;
    this.connection = connection;
    responseTemplate = DBREPLICATION$StreamDatabaseChangesResponse.newBuilder()
        .setDatabaseName(databaseName)
        .build();
    lastSentLsn = LogSequenceNumber.NONE;
    backlog = new TreeSet<PendingBatch>();
    lsnMetric = lastPublishedLsnMetric.getMetric("db=" + databaseName);
  }

  void close() {
    lsnMetric.clear();
  }

  public String getId() {
    return id;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  /**
   * Falls back to a fixed text when reading the client identity throws a RuntimeException, so log
   * messages and toString still work.
   */
  public String getSubscriberAddress() {
    try {
      return connection.getClientIdentity().getClientAddress().toString();
    } catch (RuntimeException e) {
      return "Unknown subscriber address";
    }
  }

  /**
   * Only the first call sends anything. A non-null errorType sends an error; null sends the bare
   * template as a normal final response.
   */
  void cancel(RPC$ErrorType errorType) {
    if(cancelled) {
      return;
    }
    cancelled = true;
    if (errorType != null) {
      connection.sendError(
          errorType, RPC$POSIXErrno.POSIX_ERROR_NONE, "subscription " + id + " " +
          "canceled by server w/ error type " + errorType);
    } else {
      connection.sendResponse(responseTemplate, null);
    }
  }


  /** @return false if subscription should be terminated */
  boolean onBatch(LogChangeBatch batch) {
    assert batch.getDatabaseName().equals(databaseName) :
      "mismatching databases: batch=" + batch + ", subscription=" + this;

    String devId = manager.getDeviceId();

    // Records the newest LSN received before the ordering check, so the metric can run ahead of
    // lastSentLsn.
    lsnMetric.set(batch.getEndLsn().toString());

    if (!lastSentLsn.equals(LogSequenceNumber.NONE)
        && !batch.getFirstEntry().isAtOrBefore(lastSentLsn)) {
      // can't be sent now, order has to be reestablished
      backlog.add(new PendingBatch(batch));
      ++backlogLength;

      // Example with the default limit of 100: the 100th backlogged batch brings the size to 100,
      // so the lowest-start batch is dropped and its buffers freed, leaving 99.
      if (backlog.size() >= reorderBufferLimit.get()) {
        Logging.logMessage(
            Logging.LEVEL_INFO, this,
            "(d:%s) Async. replication publisher for %s has full reordering "
            + "backlog [%s, %s], when publishing [%s, %s], last sent %s, "
            + "dropping head",
            devId, databaseName, backlog.first().startPosition.getLsn(),
            backlog.last().endPosition.getLsn(), batch.getStartLsn(), batch.getEndLsn(),
            lastSentLsn);
        backlog.pollFirst().free();
        --backlogLength;
      }
      return true;
    }

    // Removal is scheduled rather than done here; returning true keeps publishBatch from also
    // removing the subscription directly.
    if (batch.getFirstEntry().getType() == LogEntryType.DB_DELETE) {
      // deletion batch, tear down this subscription
      assert batch.getEntryCount() == 1: "unexpected batch: " + batch;
      manager.scheduleRemoval(
          this, RPC$ErrorType.ENTITY_NOT_FOUND, true);
      return true;
    }

    if (!sendBatch(batch.getEndLsn(), batch.getBuffers())) {
      return false;
    }

    while (!backlog.isEmpty()) {
      // send backlogged batches that are now in order
      PendingBatch next = backlog.first();

      // Stops at the first remaining gap; because the set is sorted by start LSN, only the head
      // can be the next batch to send.
      if (!next.startPosition.isAtOrBefore(lastSentLsn)) {
        break;
      }
      backlog.pollFirst();
      --backlogLength;
      if (!sendBatch(next.endPosition.getLsn(), next.buffers)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true without sending or moving lastSentLsn once the subscription is cancelled; on
   * IOException it logs, schedules removal without notifying the subscriber, and returns false.
   */
  private boolean sendBatch(LogSequenceNumber endLsn, List buffers) {
    String devId = manager.getDeviceId();
    try {
      if (cancelled) {
        // final response already sent
        return true;
      }
      connection.sendResponseWithHandler(
          responseTemplate, buffers, new SubscriptionCallback(manager, this));
      lastSentLsn = endLsn;
    } catch (IOException e) {
      Logging.logMessage(
          Logging.LEVEL_WARN, this, "(d:%s) Canceling subscription from %s for "
              + "updates on database %s after LSN %s because an error occurred: %s",
          devId, getSubscriberAddress(), getDatabaseName(), lastSentLsn,
          e);
      manager.scheduleRemoval(this, null, false);
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    return "Last sent: " + lastSentLsn +
        "\n Subscriber: " + getSubscriberAddress() +
        "\n Backlog length: " + backlogLength +
        "\n Final response sent: " + cancelled;
  }

  /**
   * Copies the template with lastSeenLsn set and no buffers; NullSink ignores the outcome, and an
   * IOException goes to the caller.
   */
  public void sendHeartbeat(LogSequenceNumber lastSeenLsn) throws IOException {
    DBREPLICATION$StreamDatabaseChangesResponse current =
      responseTemplate.toBuilder().setLsn(lastSeenLsn.toProto()).build();
    connection.sendResponseWithHandler(current, null, NullSink.getInstance());
  }
}

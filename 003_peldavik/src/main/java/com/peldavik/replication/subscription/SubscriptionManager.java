/*
 * Tracks replica subscriptions by id and by database and feeds them log change batches. Code here
 * changes both indexes while holding streamLock, and shutdown clears them even if the lock times
 * out; the write lock is reentrant, so removeSubscription can run inside subscribe and
 * unsubscribe. dispatchBatch queues a PublishTask keyed by database name, which copies that
 * database's subscribers under the lock, hands the batch to each without it, and removes those
 * whose onBatch returns false. Removals requested by Subscription or its callback go through
 * scheduleRemoval, an UnsubscribeTask and removeSubscription.
 */
package com.peldavik.replication.subscription;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.KeyedTask;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaAction;
import com.peldavik.replication.ReplicaInfo;
import com.peldavik.replication.ReplicaRole;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcCall;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Manages subscriptions of replicas for this database in primary role.
 */
public class SubscriptionManager implements ReplicaAction {

  /**
   * Bounds every wait for streamLock; after 1000 ms by default the caller gets a RETRY error.
   */
  private static final TimeConstant lockAcquisitionTimeout =
      new TimeConstant(
          "db.pubsub.lockAcquisitionTimeout", 1000L, TimeUnit.MILLISECONDS);

  /**
   * Maps an id to at most one subscription; subscribing again with the same id replaces the entry.
   */
  private final Map<String, Subscription> subscriptionsById;
  /**
   * Maps a database name to its subscriptions; it must hold the same subscriptions as
   * subscriptionsById, and publishing reads only this index.
   */
  private final Multimap<String, Subscription> subscriptionsByDatabase;
  private final StreamLock streamLock;
  private final TaskExecutor executor;
  private final String deviceId;
  private final DatabaseHandle databaseProvider;

  public SubscriptionManager(
      DeviceId deviceId,
      TaskExecutor executor,
      DatabaseHandle databaseProvider) {
    this.deviceId = deviceId.toString();
    this.executor = executor;
    this.databaseProvider = databaseProvider;
    this.streamLock = new StreamLock(lockAcquisitionTimeout.getInMs());
    subscriptionsById = Maps.newHashMap();
    subscriptionsByDatabase = HashMultimap.create();
  }

  /**
   * Registers a subscription, marks its database as subscribed and sends the database's last LSN
   * as a heartbeat. An ErrorResponseException from acquire or getDatabase reaches the caller, and
   * the finally block releases the lock.
   */
  public void subscribe(
          String id, String databaseName, LogSequenceNumber lastSeenLsn,
          RpcCall connection) throws ErrorResponseException {
    streamLock.acquire();
    try {
      Subscription existingSubscription = subscriptionsById.get(id);
      // The old subscriber gets a CANCELLED error; removeSubscription re-acquires the reentrant
      // lock that this thread already holds.
      if (existingSubscription != null) {
        // An existing subscription with the same id is replaced.
        removeSubscription(existingSubscription, RPC$ErrorType.CANCELLED, true);
      }
      Subscription subscription =
          new Subscription(this, id, databaseName, connection);
      DatabaseInfo database =
          (DatabaseInfo) databaseProvider.getDatabase(subscription.getDatabaseName());
      database.setSubscribed(true);
      subscriptionsById.put(id, subscription);
      subscriptionsByDatabase.put(databaseName, subscription);
      // A failed send is only logged; the subscription stays registered and later batches still go
      // to it.
      sendCurrentLsn(subscription);

      Logging.logMessage(
          Logging.LEVEL_INFO, this, "(d:%s) Subscription from %s for updates on "
              + "database %s successful.", deviceId,
          subscription.getSubscriberAddress(),
          subscription.getDatabaseName());
    }  finally {
      streamLock.release();
    }
  }

  private void sendCurrentLsn(Subscription subscription) {
    try {
      DatabaseInfo database =
          (DatabaseInfo) databaseProvider.getDatabase(subscription.getDatabaseName());
      subscription.sendHeartbeat(database.getLastLsn());
    } catch (ErrorResponseException e) {
      Logging.logMessage(
          Logging.LEVEL_INFO, this, "(d:%s) Subscription from %s for updates on "
              + "database %s: could not send current LSN: %s", deviceId,
          subscription.getSubscriberAddress(),
          subscription.getDatabaseName(), TextFormat.shortDebugString(e.getErrorResponse()));
    } catch (IOException e) {
      Logging.logMessage(
          Logging.LEVEL_INFO, this, "(d:%s) Subscription from %s for updates on "
              + "database %s: could not send current LSN: %s", deviceId,
          subscription.getSubscriberAddress(),
          subscription.getDatabaseName(), e);

    }
  }

  /**
   * An unknown id gets ENTITY_NOT_FOUND; a known one is removed, and because errorType is null,
   * cancel sends the template as a normal final response.
   */
  public void unsubscribe(String id) throws ErrorResponseException {
    streamLock.acquire();
    try {
      Subscription subscription = subscriptionsById.get(id);
      if (subscription == null) {
        Logging.logMessage(
            Logging.LEVEL_INFO, this,
            "Received request to unsubscribe non-existing subscription %s.", id);
        throw new ErrorResponseException(
            RPC$ErrorType.ENTITY_NOT_FOUND,
            "Cannot unsubscribe non-existing subscription");
      }
      removeSubscription(subscription, null, true);
    } finally {
      streamLock.release();
    }
  }

  /**
   * Returns at once; the callback succeeds after every current subscriber has been offered the
   * batch, or fails if the lock times out or a removal fails.
   */
  public void dispatchBatch(
          final LogChangeBatch batch, final ResultHandler callback) {

    executor.execute(new PublishTask(batch.getDatabaseName(), batch, callback));
  }

  public void shutdown() {
    // Tracks whether a release is owed, because shutdown goes on even when acquire times out.
    boolean locked = false;
    try {
      streamLock.acquire();
      locked = true;
    } catch (ErrorResponseException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "%s", e);
    }
    try {
      // Each subscription's metric is cleared and it is cancelled with RETRY_OTHER_IMMEDIATELY
      // before both indexes are emptied.
      for (Subscription subscription : subscriptionsById.values()) {
        subscription.close();
        subscription.cancel(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY);
      }
      subscriptionsById.clear();
      subscriptionsByDatabase.clear();
    } finally {
      if (locked) {
        streamLock.release();
      }
    }
  }

  Map<String, Subscription> getSubscriptionMap() {
    return subscriptionsById;
  }

  private void publishBatch(LogChangeBatch batch) throws ErrorResponseException {
    List<Subscription> subscriptionsForBatch =
        getSubscriptionsForDatabase(batch.getDatabaseName());

    // Created lazily, so the common case with no failures allocates nothing.
    List<Subscription> subscriptionsToRemove = null;
    // Iterates a snapshot, so the removals below don't disturb the loop; they wait until every
    // subscriber has been offered the batch.
    for (Subscription subscription : subscriptionsForBatch) {
      if (!subscription.onBatch(batch)) {
        if (subscriptionsToRemove == null) {
          subscriptionsToRemove = Lists.newArrayList();
        }
        subscriptionsToRemove.add(subscription);
      }
    }
    if (subscriptionsToRemove != null) {
      // notifySubscriber true with a null errorType gives each subscriber a normal final response,
      // unless it was already cancelled.
      for (Subscription subscription : subscriptionsToRemove) {
        removeSubscription(subscription, null, true);
      }
    }
  }


  private List<Subscription> getSubscriptionsForDatabase(String databaseName)
      throws ErrorResponseException {
    List<Subscription> result;
    streamLock.acquire();

    // Copied under the lock, so the onBatch calls, which send over the connection, run without
    // holding it.
    result = Lists.newArrayList(subscriptionsByDatabase.get(databaseName));

    streamLock.release();
    return result;
  }


  /**
   * A non-null errorType requires notifySubscriber; with a null errorType and
   * notifySubscriber == false the subscription is removed without notifying
   * the subscriber.
   */
  final void removeSubscription(Subscription subscription, RPC$ErrorType errorType,
                                  boolean notifySubscriber) throws ErrorResponseException {
    assert errorType == null || notifySubscriber : "invalid unsubscribe: " +
        errorType + "/" + notifySubscriber;

    streamLock.acquire();
    try {
      // Closing clears the LSN metric; the entry is then dropped from both indexes.
      subscription.close();
      subscriptionsByDatabase.remove(subscription.getDatabaseName(), subscription);
      subscriptionsById.remove(subscription.getId());
      DatabaseInfo database =
          (DatabaseInfo) databaseProvider.getDatabase(subscription.getDatabaseName());
      // Recomputed from what remains: with two subscribers on a database, removing one leaves it
      // marked subscribed, and removing the second clears the mark.
      database.setSubscribed(subscriptionsByDatabase.containsKey(subscription.getDatabaseName()));

      if (notifySubscriber) {
        subscription.cancel(errorType);
      }

      Logging.logMessage(
          Logging.LEVEL_INFO, this, "(d:%s) Unsubscribed subscription from "
              + "%s for updates on database %s, notifying subscriber: %s",
          deviceId, subscription.getSubscriberAddress(),
          subscription.getDatabaseName(), notifySubscriber);
    } finally {
      streamLock.release();
    }
  }

  /** Schedules a removal task on the executor. */
  void scheduleRemoval(Subscription subscription, RPC$ErrorType errorType,
                                boolean notifySubscriber) {
    // Returns without waiting; UnsubscribeTask logs any failure of the later removal.
    executor.execute(new UnsubscribeTask(
            this, subscription.getDatabaseName(), subscription, errorType, notifySubscriber));
  }

  public Map<String, Subscription> getSubscriptions() {
    return subscriptionsById;
  }

  /**
   * When the replica for a database is no longer primary, every subscription on that database is
   * dropped from both indexes and cancelled with RETRY_OTHER_IMMEDIATELY; a lock timeout is logged
   * and the change is skipped.
   */
  @Override
  public void apply(ReplicaInfo replica) {
    try {
      streamLock.acquire();
    } catch (ErrorResponseException e) {
      Logging.logMessage(
          Logging.LEVEL_ERROR, this, "%s", e);
      return;
    }
    try {
      if (replica.getRole() != ReplicaRole.PRIMARY) {
        // Cancel existing subscriptions once this replica is no longer primary.
        Collection<Subscription> existingSubscriptions =
            subscriptionsByDatabase.get(replica.getDatabaseName());

        if (existingSubscriptions.size() > 0) {
          Logging.logMessage(
              Logging.LEVEL_INFO, this, "Closing %d subscriptions on database %s "
                  + "because local replica state changed to %s.",
              existingSubscriptions.size(), replica.getDatabaseName(),
              replica.getRole());
          // Only subscriptionsById changes inside the loop; removeAll runs after it, so the
          // collection being iterated is not modified mid-loop.
          for (Subscription subscription : existingSubscriptions) {
            subscriptionsById.remove(subscription.getId());
            subscription.cancel(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY);
          }
          subscriptionsByDatabase.removeAll(replica.getDatabaseName());
        }
      }
    } finally {
      streamLock.release();
    }
  }

  /** Publishes a batch on the executor. */
  private class PublishTask extends KeyedTask {
    private final LogChangeBatch batch;
    private final ResultHandler callback;

    PublishTask(String dbName, LogChangeBatch batch, ResultHandler callback) {
      super(dbName);
      this.batch = batch;
      this.callback = callback;
    }

    /**
     * Other exceptions are not caught here, so the callback is completed only for success or for
     * an ErrorResponseException.
     */
    @Override
    public void run() {
      try {
        publishBatch(batch);
        callback.succeed(null);
      } catch (ErrorResponseException e) {
        callback.fail(e.getErrorResponse());
      }
    }
  }

  Multimap<String, Subscription> getSubscriptionsByDatabase() {
    return subscriptionsByDatabase;
  }

  String getDeviceId() {
    return deviceId;
  }

}

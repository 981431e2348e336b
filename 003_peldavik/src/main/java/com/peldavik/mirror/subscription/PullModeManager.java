/*
 * Drives the pull phase of mirror subscriptions. It asks the CheckpointFetcher set through
 * setUpdateSink to fetch missing state from the subscription's current position, handles the
 * result, and on success runs the checkpoint applier and asks SubscriptionManager to start
 * streaming. One cancellation token per database is kept in pendingTasks; starting a new pull
 * cancels the token it replaces, and terminateSubscription cancels the current one. Failures are
 * retried after a backoff taken from the subscription's retry count, through a scheduled
 * PullRetryTask that calls back into this class. setUpdateSink must be called before any pull
 * starts.
 */
package com.peldavik.mirror.subscription;

import com.google.common.collect.Maps;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.metadata.mirror.pull.LogPullRequest;
import com.peldavik.metadata.mirror.pull.PullResult;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs pull mode for mirror subscriptions and retries it on failure.
 */
public class PullModeManager {

    /**
     * Used only to delay PullRetryTask by the computed backoff.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Shared with each subscription's stream pipeline; it also runs PullStartTask and is handed to
     * fetchMissingState.
     */
    final LocalRequestScheduler taskQueue;
    private final SubscriptionManager mirrorManager;
    private final ReplicaRequestFactory streamFactory;
    final DeviceId domain;

    /** Cancellation listeners of the running pull tasks, by database name. */
    private final Map pendingTasks;

    /**
     * Must be set before startPullMode, which asserts it is not null.
     */
    private CheckpointFetcher updateSink;

    public PullModeManager(SubscriptionManager mirrorManager,
                           LocalRequestScheduler taskQueue,
                           ScheduledExecutorService scheduler,
                           ReplicaRequestFactory streamFactory,
                           DeviceId domain) {
        this.mirrorManager = mirrorManager;
        this.taskQueue = taskQueue;
        this.scheduler = scheduler;
        this.streamFactory = streamFactory;
        this.domain = domain;
        // A concurrent map, because pulls are started from the task queue, retried from the
        // scheduler and terminated from other callers. The map is raw, so every read is cast to
        // ReasonTerminationListener.
        pendingTasks = Maps.newConcurrentMap();
    }

    public void setUpdateSink(CheckpointFetcher updateSink) {
        this.updateSink = updateSink;
    }

    public LocalRequestScheduler getTaskQueue() {
        return taskQueue;
    }

    public void startPullMode(final MirrorSubscription subscription) {
        assert updateSink != null;
        try {
            // getTargetDeviceId can throw ErrorResponseException, which reaches the catch below
            // and schedules a retry.
            final DeviceId request = streamFactory.createRequest(Long.toString(subscription.getTargetDeviceId()));

            // Replace and cancel an earlier pull task for the same database.
            final ReasonTerminationListener myListener = new ReasonTerminationListener();
            // put returns the token it replaces, so the lookup and replacement happen in one step.
            // The old token is cancelled only after the new one is in place, so
            // terminateSubscription always finds the newest token.
            ReasonTerminationListener oldListener = (ReasonTerminationListener) pendingTasks.put(
                    subscription.getDatabaseName(), myListener);
            if (oldListener != null) {
                oldListener.cancel("new pull task was started for database " + subscription.getDatabaseName());
            }

            // The pull starts from the subscription's current position, which is
            // LogSequenceNumber.NONE when nothing has been pulled yet.
            LogPullRequest pr = new LogPullRequest(subscription.getSourceId(),
                    request, subscription.getPosition(),
                    null);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "(d:%s) Starting pull mode for subscription %s: %s.",
                               domain, subscription.getStreamId(), pr);
            // Set before the fetch so the callback sees PULL_MODE_STARTED; with assertions on,
            // setState requires the subscription to be INITIAL here.
            subscription.setState(SubscriptionState.PULL_MODE_STARTED);
            // The fetch and the callback share one token, so a later cancel reaches both.
            updateSink.fetchMissingState(pr, myListener, subscription, taskQueue,
                    new CheckpointPullCallback(this, subscription, myListener));
        } catch (ErrorResponseException e) {
            handlePullFailure(subscription, e.getMessage(), false);
        }
    }

    /**
     * Starts pull mode in a task on the task queue rather than on the
     * calling thread.
     *
     * @param subscription The subscription to synchronize.
     */
    public void startPullModeAsync(final MirrorSubscription subscription) {
        // Registers the token and cancels the old one on the calling thread before the task is
        // queued, so terminateSubscription can cancel the pull even before PullStartTask runs.
        final ReasonTerminationListener myListener = new ReasonTerminationListener();
        ReasonTerminationListener oldListener = (ReasonTerminationListener) pendingTasks.put(
                subscription.getDatabaseName(), myListener);
        if (oldListener != null) {
            oldListener.cancel("new pull task was started for database " + subscription.getDatabaseName());
        }

        taskQueue.submit(new PullStartTask(this,
                                                                 subscription.getDatabaseName(),
                                                                 subscription, myListener),
                         NullSink.getInstance());
    }

    /**
     * Only cancels the token; the map entry stays until the next pull for the database replaces
     * it.
     */
    public void terminateSubscription(String databaseId) {
        ReasonTerminationListener listener = (ReasonTerminationListener)pendingTasks.get(databaseId);
        if (listener != null) {
            listener.cancel("subscription terminated");
        }
    }

    /**
     * OK runs the checkpoint applier and then starts streaming unless the subscription was
     * terminated in the meantime. Any other status, and any exception from the applier, goes to
     * handlePullFailure, which schedules a retry.
     */
    void handleCheckpointResult(MirrorSubscription subscription, ReasonTerminationListener myListener, PullResult result) {
        switch (result.getStatus()) {
            case OK:
                try {
                    assert subscription.getState() != SubscriptionState.STREAM_STARTED;

                    // A pulled or resumed checkpoint counts as progress, so the retry count
                    // restarts at zero before the applier runs.
                    if (subscription.getState() == SubscriptionState.CHECKPOINT_PULLED ||
                        subscription.getState() == SubscriptionState.PULL_RESUMED) {
                        subscription.resetRetryCount();
                        subscription.getCheckpointApplier().process(subscription);
                    } else { // no checkpoint was pulled
                        // Any other state must mean nothing was pulled, which this assertion
                        // checks through the position still being NONE.
                        assert subscription.getPosition().equals(LogSequenceNumber.NONE);
                        subscription.getCheckpointApplier().process(subscription);
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                           "(d:%s) Skipping checkpoint preprocessing for subscription %s, " +
                                                   "because no checkpoint was available on the source volume (last seen LSN %s).",
                                           domain, subscription.getStreamId(),
                                           subscription.getPosition());
                    }
                } catch (ErrorResponseException|TransactionAbortException e) {
                    handlePullFailure(subscription, e.getMessage(), false);
                    return;
                } catch (RuntimeException e) { // report the wrapped cause if there is one
                    // Reports the wrapped cause when there is one; for example, a RuntimeException
                    // wrapping an exception with message "x" is reported as "x".
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    handlePullFailure(subscription, cause.getMessage(), false);
                    return;
                }
                // Do not start streaming if the subscription was terminated meanwhile.
                if (!subscription.isTerminated()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                                       "(d:%s) Checkpoint pull complete for subscription %s, switching to log streaming",
                                       domain, subscription.getStreamId());
                    SubscriptionManager.connectedMetric.set(subscription.getMetricQualifier(), 0.0);
                    mirrorManager.startStreaming(subscription);
                } else {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                       "(d:%s) Checkpoint pull complete for subscription %s, but stopping further mirroring because subscription is already terminated.",
                                       domain, subscription.getStreamId());
                }
                break;
            default:
                handlePullFailure(subscription, result.getErrorMessage(), false);
                break;
        }
    }

    /**
     * With quiet set, the failure is only logged and the pull ends. Otherwise it is logged and a
     * retry is scheduled.
     */
    private void handlePullFailure(MirrorSubscription subscription, String failureMessage, boolean quiet) {
        if (quiet)
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                               "(d:%s) Aborting pull mode for subscription %s: %s",
                               domain, subscription.getStreamId(), failureMessage);
        else
        {
            // nextRetryCount returns and then increments, so successive failures pass 0, 1, 2 and
            // so on to computeBackoff until a pulled checkpoint or clearPendingStream resets the
            // count.
            long backoff = SubscriptionManager.computeBackoff(subscription.nextRetryCount());

            Logging.logMessage(Logging.LEVEL_INFO, this,
                               "(d:%s) Could not pull and preprocess checkpoint for subscription %s: '%s', will retry after %d milliseconds.",
                               domain, subscription.getStreamId(), failureMessage, backoff);

            // Reset the source before retrying.
            subscription.restart(false);
            // restart(false) left a terminated subscription TERMINATED, and PullRetryTask checks
            // that before pulling again.
            scheduler.schedule(
                new PullRetryTask(this, subscription),
                backoff,
                TimeUnit.MILLISECONDS);
        }
    }
}

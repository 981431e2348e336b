/*
 * Holds the state of one mirror subscription for a local database fed from a remote replication
 * source, and moves it through SubscriptionState. PullModeManager puts it into pull mode to fetch
 * a checkpoint, onStreamEntry switches it to log streaming, and terminate ends it. Stream buffers
 * go from processBuffer into a ChangeStreamProcessor built in the constructor, which shares this
 * object's cancellation token, so stopUpdates halts it. handleError sorts remote error responses
 * into retry or stop. acquire and release must be paired, and the last release closes the source.
 */
package com.peldavik.mirror.subscription;

import com.google.protobuf.TextFormat;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.metadata.database.DatabaseStatus;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.metadata.mirror.cancel.CancellationToken;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcChannel;

import java.util.concurrent.atomic.AtomicInteger;
import com.peldavik.replication.ChangeListener;

public class MirrorSubscription {

    private final String domainName;
    private final String databaseName;

    /**
     * Cancels this database's pull task on terminate and supplies the task queue that the stream
     * pipeline uses.
     */
    private final PullModeManager pullManager;
    /**
     * Receives stream buffers and tracks the current LSN that getPosition reports; built once in
     * the constructor and never replaced.
     */
    private final ChangeStreamProcessor streamPipeline;
    private final ReplicationSource source;
    /**
     * Looked up by database name in isRegistered, which PullRetryTask uses to choose between an
     * asynchronous and a direct pull start.
     */
    private final StreamRegistry volumeRegistry;

    // Identifies the replication stream.
    private final String streamId;

    /**
     * The same instance is handed to the stream pipeline, so cancelling it through stopUpdates is
     * seen there.
     */
    private final CancellationToken updateSubscriber;
    private final DatabaseHandle databaseManager;

    // Notified when the subscription starts, stops or terminates.
    private final SubscriptionListener subscriptionRegistry;

    // Retry count used to compute the pull retry backoff.
    private long retryCount;

    // Handle to the volume. Used to determine whether source volume still exists.
    private final DatabaseInfo sourceDatabase;

    /**
     * Told onChange when streaming begins before anything was pulled, and onFinished through
     * notifyReplicationController.
     */
    private final ChangeListener replicationController;

    // Counts users of this subscription.
    private final AtomicInteger referenceCount;


    /**
     * Run by PullModeManager on a successful pull result, before streaming starts.
     */
    private final SubscriptionAction checkpointApplier;

    /**
     * Key for this subscription's entry in SubscriptionManager.connectedMetric; for database db1
     * it is "volume-uuid=db1".
     */
    private final String metricQualifier;

    public MirrorSubscription(String domainName,
                              ReplicaRequestFactory requestFactory,
                              String databaseName,
                              DatabaseInfo sourceDatabase,
                              ChangeListener replicationController,
                              ReplicationSource source,
                              LogEntrySender entrySender,
                              SubscriptionAction checkpointApplier,
                              DatabaseHandle databaseManager,
                              PullModeManager pullManager,
                              StreamRegistry volumeRegistry,
                              SubscriptionListener subscriptionRegistry) {
        this.domainName = domainName;
        this.databaseName = databaseName;
        this.sourceDatabase = sourceDatabase;
        this.replicationController = replicationController;
        this.source = source;
        this.checkpointApplier = checkpointApplier;
        this.databaseManager = databaseManager;
        this.pullManager = pullManager;
        this.volumeRegistry = volumeRegistry;
        this.subscriptionRegistry = subscriptionRegistry;
        referenceCount = new AtomicInteger();
        // Each subscription gets its own token, so stopping one subscription's updates leaves the
        // others running.
        updateSubscriber = new DefaultTerminationListener();
        streamId = buildStreamId(domainName, databaseName, source);
        // volumeUuidPrefix is static, so it already holds its value here even though it is
        // declared further down.
        metricQualifier = volumeUuidPrefix + databaseName;
        state = SubscriptionState.INITIAL;
        // Gets the pull manager's task queue and the same token that stopUpdates cancels.
        streamPipeline = new ChangeStreamProcessor(this,
                                                   sourceDatabase,
                                                   entrySender,
                                                   this.updateSubscriber,
                                                   requestFactory, pullManager.getTaskQueue());
    }

    /**
     * Joins source database name, domain and volume id; for example source "src", domain "d1" and
     * volume "v1" give "mirror:src>d:d1:v1".
     */
    static String buildStreamId(String domainName, String volumeId,
                                ReplicationSource source) {
        return "mirror:" + source.getDatabaseName() + ">d:" + domainName + ":" + volumeId;
    }

    public String getStreamId() {
        return streamId;
    }

    /**
     * Hands the fetcher on to the pipeline, which owns it from here.
     */
    public void handleUpdate(CheckpointFetcher updates) {
        streamPipeline.setLogPuller(updates);
    }

    public String getSourceId() {
        return source.getDatabaseName();
    }

    /**
     * Volatile, so a state written on one thread is seen by later reads on others, such as the
     * isTerminated check in PullRetryTask.
     */
    private volatile SubscriptionState state;

    /**
     * Set through setPendingCheckpoint and read only by terminate, where it decides whether the
     * termination is reported as physical.
     */
    private boolean pendingCheckpoint;

    public SubscriptionState getState() {
        return state;
    }

    /**
     * A call with the current state returns without logging. With assertions on, only two moves
     * are checked: PULL_MODE_STARTED must come from INITIAL and CHECKPOINT_PULLED from
     * PULL_MODE_STARTED. Every other target is accepted from any state.
     */
    public void setState(SubscriptionState newState) {
        if (newState == state) {
            return;
        }

        // Check if the transition is one of the valid ones:
        switch (newState) {
            case INITIAL:
                break;
            case STREAM_STARTED:
                break;
            case PULL_MODE_STARTED:
                assert state == SubscriptionState.INITIAL :
                        "unexpected state transition: " + state + " -> " + newState;
                break;
            case PULL_RESUMED:
                break;
            case CHECKPOINT_PULLED:
                assert state == SubscriptionState.PULL_MODE_STARTED :
                        "unexpected state transition: " + state + " -> " + newState;
                break;
            case TERMINATED:
                break;
        }

        // Logged before the assignment, so the message shows both the old and the new state.
        Logging.logMessage(Logging.LEVEL_INFO, this,
                           "(d:%s) State transition for subscription %s: %s -> %s",
                           domainName, streamId, state, newState);
        state = newState;
    }

    /**
     * Called when the stream delivers entries from the given LSN. It moves the subscription into
     * STREAM_STARTED if it is not there already, then restarts the pipeline at that LSN.
     */
    public void onStreamEntry(LogSequenceNumber start) {
        // Streaming that begins while pull mode has pulled nothing yet, with the position still
        // NONE, means no checkpoint step ran.
        if (state == SubscriptionState.PULL_MODE_STARTED &&
                getPosition().compareTo(LogSequenceNumber.NONE) == 0) {
            // Nothing has been pulled yet, so notify the controller.
            replicationController.onChange(databaseManager);
        }
        // clearPendingStream must run before setState, because it tests the old state to decide
        // whether to reset the retry count and report onStarted.
        if (state != SubscriptionState.STREAM_STARTED) {
            clearPendingStream();
            setState(SubscriptionState.STREAM_STARTED);
        }
        // Runs on every call, even when already streaming, so the pipeline always continues from
        // the LSN just given.
        streamPipeline.reinitialize(start);
    }

    /**
     * Passes one response buffer to the pipeline, wrapping responseCallback so the pipeline's
     * result completes it. A null buffer completes the callback at once without touching the
     * pipeline.
     */
    public void processBuffer(ReusableBuffer responseData,
                              ResultHandler responseCallback) {
        try {
            if (responseData == null) {
                // A missing buffer completes the callback right away.
                responseCallback.succeed(null);
                return;
            }
            // The pipeline takes ownership of the buffer, so it is not freed here.
            ReusableBuffer buffer = responseData;
            // With the local cleared, the finally block frees nothing once the buffer has been
            // handed to the pipeline, even if enqueueBuffer throws.
            responseData = null;
            streamPipeline.enqueueBuffer(buffer, new SubscriptionCallback(this, responseCallback));
        } finally {
            BufferPool.free(responseData);
        }
    }

    /**
     * Handles error response from remote source.
     * Returns true (retry) for RETRY_OTHER_IMMEDIATELY and unlisted error types,
     * false for CANCELLED, QUEUE_FULL, ENTITY_NOT_FOUND and ENTITY_UNREADABLE.
     * ENTITY_NOT_FOUND and ENTITY_UNREADABLE also stop the mirroring.
     */
    public boolean handleError(RPC$RPCHeader$ErrorResponse error, boolean logToError) {
        boolean shouldRetry = false;
        switch (error.getErrorType()) {
            case RETRY_OTHER_IMMEDIATELY:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                                   "(d:%s) Remote server terminated subscription with ID %s for %s: %s",
                                   domainName, streamId, databaseName, TextFormat.shortDebugString(error));
                shouldRetry = true;
                break;
            case QUEUE_FULL:
                break;
            case CANCELLED:
                break;
            case ENTITY_NOT_FOUND:
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%s) Source database for database %s was deleted. Received error: %s",
                        domainName, databaseName, TextFormat.shortDebugString(error));
                // Reports the stream as stopped and zeroes the connected metric but leaves the
                // mirror enabled, unlike ENTITY_UNREADABLE below.
                subscriptionRegistry.onStopped(streamId);
                SubscriptionManager.connectedMetric.set(getMetricQualifier(), 0.0);

                break;
            case ENTITY_UNREADABLE:
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "(d:%s) Remote has no database logs available for async. replicated database %s. Mirroring stopped, mirror needs to be recreated.",
                        domainName, databaseName);
                // Disables the mirror for this database. The listener is not told onStopped in
                // this branch.
                databaseManager.disableMirror(databaseName);
                SubscriptionManager.connectedMetric.set(getMetricQualifier(), 0.0);
                break;
            default:
                // logToError only picks the log level and wording; both paths ask for a retry.
                if (logToError) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "(d:%s) Could not subscribe for update stream on source database %s for %s: %s",
                            domainName, source.getDatabaseName(), databaseName, TextFormat.shortDebugString(error));
                } else {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                       "(d:%s) Could not process asynchronous remote update %s: %s, resubscribing",
                                       domainName, databaseName, TextFormat.shortDebugString(error));
                }
                shouldRetry = true;
                break;
        }
        return shouldRetry;
    }

    /**
     * Stays LogSequenceNumber.NONE until the pipeline has a position; onStreamEntry and
     * PullModeManager test for that value.
     */
    public LogSequenceNumber getPosition() {
        return streamPipeline.getCurrentLsn();
    }

    public boolean isRegistered() {
        return volumeRegistry.hasSubscription(databaseName);
    }

    public RpcChannel getChannel(long stamp) {
        return source.getChannel(stamp);
    }

    private final static String volumeUuidPrefix = "volume-uuid=";

    /**
     * Each acquire needs one matching release. terminate calls release itself when leaving
     * STREAM_STARTED.
     */
    public void acquire() {
        referenceCount.incrementAndGet();
    }

    /**
     * The source is closed only when the count reaches exactly zero; for example, two acquires
     * followed by two releases close it on the second release.
     */
    public void release() {
        assert referenceCount.get() > 0;
        int refCount = referenceCount.decrementAndGet();
        assert refCount >= 0;
        if (refCount == 0) {
            source.close();
        }
    }

    public long getTargetDeviceId() throws ErrorResponseException {
        return source.getTargetDeviceId();
    }

    /**
     *
     * @param forceReconnect whether a terminated subscription is put back into INITIAL
     */
    public void restart(boolean forceReconnect) {
        // The source is reset on every call; only the state change depends on the flag and the
        // current state.
        source.reset();
        // Don't reset state if we are terminated *and* not forcing reconnection.
        if (forceReconnect && state == SubscriptionState.TERMINATED) {
            setState(SubscriptionState.INITIAL);
        }
    }

    public void terminate() {
        // Computed before setState below, which overwrites CHECKPOINT_PULLED with TERMINATED.
        boolean physicalTermination = pendingCheckpoint && state == SubscriptionState.CHECKPOINT_PULLED;
        // Cancels the pull token registered for this database, if any, so a running checkpoint
        // pull sees the cancellation.
        pullManager.terminateSubscription(getDatabaseName());
        SubscriptionState oldState = state;
        setState(SubscriptionState.TERMINATED);
        subscriptionRegistry.onStateChanged(streamId, physicalTermination);

        // Only a subscription that was streaming drops its reference here; oldState was taken
        // before setState so this test still sees it.
        if (oldState == SubscriptionState.STREAM_STARTED) {
            release();
        }
        Logging.logMessage(Logging.LEVEL_INFO,
                           this,
                           "Subscription %s terminated.",
                           streamId);
    }

    public boolean isTerminated() {
        return state == SubscriptionState.TERMINATED;
    }

    public boolean isStreamStarted() {
        return state == SubscriptionState.STREAM_STARTED;
    }

    public boolean isSourceDeleted() {
        // we might dropped this databaseInfo record..
        return sourceDatabase == null || sourceDatabase.getStatus() == DatabaseStatus.NOT_EXISTING;
    }

    public void setPendingCheckpoint(boolean pendingCheckpoint) {
        this.pendingCheckpoint = pendingCheckpoint;
    }

    /**
     * The cause is null because DefaultTerminationListener ignores it and reports its fixed
     * reason.
     */
    public void stopUpdates() {
        updateSubscriber.cancel(null);
    }

    @Override
    public String toString() {
        return streamId + " in state " + state;
    }

    public SubscriptionAction getCheckpointApplier() {
        return checkpointApplier;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getMetricQualifier() {
        return metricQualifier;
    }

    public ChannelFactory getChannelFactory() {
        return source.getChannelFactory();
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Does nothing once streaming or terminated, so the retry count is reset and onStarted
     * reported only when entering streaming from another live state.
     */
    public void clearPendingStream() {
        if (state != SubscriptionState.STREAM_STARTED && state != SubscriptionState.TERMINATED) {
            retryCount = 0;
            subscriptionRegistry.onStarted(streamId);
        }
    }

    public void notifyReplicationController() {
        replicationController.onFinished();
    }

    /**
     * Post-increment: returns the count before raising it, so after a reset successive calls
     * return 0, 1, 2 and so on.
     */
    public long nextRetryCount() {
        return retryCount++;
    }

    public String getPipelineStatus() {
        return streamPipeline.describe();
    }
}

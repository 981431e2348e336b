/*
 * Turns a pulled checkpoint database into a local mirrored volume, tracking the work as a
 * persisted preprocessing state so an interrupted run picks up at the last recorded step. process
 * drives the steps in order: orphan reparenting, a batched rewrite of file entries into remote
 * stubs, accounting reset, snapshot replay, naming the root after the checkpoint, and adding
 * replica devices. Each database step is a RetryingTransaction subclass that receives this object
 * and the volume's preprocessing view. They share state through fields here: checkpointFileName
 * and the failureDomainFiles total.
 */
package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.peldavik.mirror.subscription.MirrorSubscription;
import com.peldavik.mirror.subscription.SubscriptionAction;
import com.peldavik.mirror.subscription.SubscriptionState;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.CompletionWaiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.attributes.VersioningMode;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.storage.FileEntryIterator;
import com.peldavik.metadata.filestub.RemoteFileStubs;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState$PreprocessingState;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Preprocesses the pulled checkpoint database of a mirrored volume. */
public class MirroringCheckpointPreprocessor implements SubscriptionAction {

    /**
     * Counted once per call that moves a checkpoint through METADATA_PROCESSED into FINISHED;
     * calls finding it already finished, or with nothing pulled, do not count.
     */
    private static final Counter2 preprocessedCheckpointsMetric = new Counter2(
            "/metadata/mirroring/num_preprocessed_checkpoints",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of checkpoints preprocessed by this service");

    /**
     * Number of file ids each RewriteFileMetadata batch reads, default 20; smaller batches mean
     * fewer entries per transaction and more transactions.
     */
    private static final IntegerConstant filesPerBatch =
            new IntegerConstant("metadata.mirroringCheckpointPreprocessor.numFilesBatch", 20);

    /**
     * Progress is logged when the processed file count is an exact multiple of this value, default
     * 100000.
     */
    private static final LongConstant filesBetweenProgressMessages =
            new LongConstant("metadata.mirroringCheckpointPreprocessor.numFilesBetweenProgressMessages", 100000);

    /**
     * Retries per replica device after the first attempt, so the default 20 allows 21 attempts;
     * the sync check and the add share the count.
     */
    private static final IntegerConstant replicaAddRetries =
            new IntegerConstant(
                    "metadata.mirroringCheckpointPreprocessor.replicaAddRetries", 20);

    /**
     * Sleep between replica attempts; with the defaults at most 20 sleeps of 5000 ms, about 100
     * seconds per device.
     */
    private static final TimeConstant replicaAddRetryDelay = new TimeConstant(
            "metadata.mirroringCheckpointPreprocessor.replicaAddRetryDelay", 5000, TimeUnit.MILLISECONDS);

    private final String volumeId;
    private final String volumeUuid;
    /**
     * Package access so the step classes can read it for sanitizing and root naming.
     */
    final ByteString checkpointFileName;
    /**
     * UTF-8 text of the checkpoint name, decoded once for log messages.
     */
    private final String checkpointFileNameText;
    private final VolumeMetadataStore volume;
    /**
     * Persists the preprocessing state per checkpoint name, which is what lets process resume.
     */
    private final VolumeCache preprocessingStates;
    /**
     * Raw list whose elements addReplicas casts to Long; any other element type fails with
     * ClassCastException.
     */
    private final List replicaDeviceIds;
    /**
     * Running total of failure domain file counts; zeroed by initAccounting, added to by
     * AccountingEntryVisitor and stored by InitFailureDomainAccounting.
     */
    long failureDomainFiles;

    public MirroringCheckpointPreprocessor(String volumeId, String volumeUuid,
            ByteString checkpointFileName, VolumeMetadataStore volume,
            VolumeCache preprocessingStates, List replicaDeviceIds) {
        this.volumeId = volumeId;
        this.volumeUuid = volumeUuid;
        this.checkpointFileName = checkpointFileName;
        this.checkpointFileNameText = checkpointFileName.toStringUtf8();
        this.volume = volume;
        this.preprocessingStates = preprocessingStates;
        this.replicaDeviceIds = replicaDeviceIds;
    }

    @Override
    public void process(MirrorSubscription subscription) throws ErrorResponseException {
        if ((subscription.getState() != SubscriptionState.CHECKPOINT_PULLED)
                && (subscription.getState() != SubscriptionState.PULL_RESUMED)) {
            // Nothing was pulled: only mark a not yet started preprocessing as finished.
            if (preprocessingStates.getPreprocessingState(checkpointFileName) == DIRVOLUMES$AsyncReplicationState$PreprocessingState.NONE) {
                preprocessingStates.updatePreprocessingState(checkpointFileName,
                        DIRVOLUMES$AsyncReplicationState$PreprocessingState.FINISHED);
            }
            return;
        }

        assert (subscription.getState() == SubscriptionState.CHECKPOINT_PULLED)
                || (subscription.getState() == SubscriptionState.PULL_RESUMED) : subscription
                .getState();

        DIRVOLUMES$AsyncReplicationState$PreprocessingState preprocessingState = preprocessingStates
                .getPreprocessingState(checkpointFileName);
        // Stays true only when the switch starts at METADATA_PROCESSED; a run that just rewrote
        // the metadata clears it and skips syncVolume.
        boolean inSyncWithLeader = true;
        // Each step records its state, so an interrupted preprocessing resumes at the next step.
        switch (preprocessingState) {
            case NONE:
                // Recorded before any work, so a crash during the metadata steps restarts them
                // from VOLUME_FETCHED.
                setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.VOLUME_FETCHED);
                // fall through
            case VOLUME_FETCHED:
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Preprocessing pulled database for volume %s.",
                        volume.getDeviceId(), checkpointFileNameText);

                // The pending flag stays set from here until METADATA_PROCESSED finishes, across
                // any restarts in between.
                volume.setInitialCheckpointPending(true);

                volume.initialize();
                // Steps run strictly in sequence, each committing its own transactions, so a
                // failure midway leaves earlier steps applied and the state still at
                // VOLUME_FETCHED; the whole sequence reruns on resume.
                reparentOrphans();
                long processedFiles = processFileEntries();

                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) Preprocessed %d files from pulled database for volume %s.",
                        volume.getDeviceId(), processedFiles, checkpointFileNameText);
                initAccounting();
                resetAccountingAndSnapshots();

                // setRootFileName passes this waiter to the transaction it opens; awaiting here
                // blocks until that handler completes and throws if it failed.
                final CompletionWaiter waiter = CompletionWaiter.create();
                setRootFileName(waiter); // creates its own transaction and commits
                waiter.await();

                addReplicas();

                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Metadata preprocessing of pulled database for volume %s complete.",
                        volume.getDeviceId(), checkpointFileNameText);

                // With assertions enabled, a root not named after the checkpoint fails here,
                // showing the root record.
                assert isRootFileNamed() : volume.getMetadataById(1L, null);

                inSyncWithLeader = false;
                // Once recorded, a later resume skips all metadata steps and goes straight to
                // clearing the pending stream.
                setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.METADATA_PROCESSED);
                // fall through
            case METADATA_PROCESSED:
                subscription.clearPendingStream();

                volume.initialize();
                if (inSyncWithLeader) {
                    volume.syncVolume();
                }
                // Cleared only after the second initialize, closing the window opened in
                // VOLUME_FETCHED.
                volume.setInitialCheckpointPending(false);

                setPreprocessingState(
                        DIRVOLUMES$AsyncReplicationState$PreprocessingState.FINISHED);

                preprocessedCheckpointsMetric.increment();
                // fall through
            case FINISHED:
                // Already finished: nothing runs and the metric is not raised.
                break;
            default:
                // Any state outside the four handled ones is refused as an internal server error
                // naming the checkpoint.
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "Unknown preprocessing state for mirrored volume " + checkpointFileNameText
                        + ": " + preprocessingState);
        }
    }

    private void resetAccountingAndSnapshots() {
        // Device accounting is reset regardless of versioning.
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();
        new ResetDeviceAccounting(this, preprocessingVolume).executeWithRetry();
        // Replay is gated on getSnapshotType here, whereas reparentOrphans checks
        // getVersioningMode; LEGACY skips it.
        VersioningMode versioningMode = preprocessingVolume.getVolume().getSnapshotType();
        if (versioningMode == VersioningMode.LEGACY) {
            return;
        }
        new ReplaySnapshotVersions(this, preprocessingVolume).executeWithRetry();
    }

    private void reparentOrphans() {
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();
        // Skipped entirely for LEGACY, judged by getVersioningMode.
        VersioningMode versioningMode = preprocessingVolume.getVolume().getVersioningMode();
        if (versioningMode == VersioningMode.LEGACY) {
            return;
        }
        new ReparentOrphanEntries(this, preprocessingVolume).executeWithRetry();
    }

    private long processFileEntries() {
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();

        // The UUID string is turned into UTF-8 bytes for the domain lookup; the resulting id goes
        // into every stub RewriteFileMetadata creates.
        ByteString volumeUuid = ByteString.copyFromUtf8(this.volumeUuid);
        int volumeDomainId = RemoteFileStubs.lookupVolumeId(preprocessingVolume, volumeId,
                volumeUuid);
        // One-element arrays act as mutable counters shared with RewriteFileMetadata, which
        // updates them in place.
        long numProcessed[] = new long[] {0};
        // Starts at 0; each batch begins from the last file id seen by the previous one, skipped
        // entries included.
        long lastFileId[] = new long[] {0};
        final long batchSize = filesPerBatch.get();

        // Rewrites the file entries batch by batch, starting after the last processed file id.
        while (true) {
            final long updatedLastFileId = lastFileId[0];
            try (FileEntryIterator fileEntries = preprocessingVolume.createLeaseHandle(
                    updatedLastFileId, false, batchSize, null)) {
                // An empty batch ends the loop; this is the only exit.
                if (!fileEntries.hasNext()) {
                    break;
                }

                // The iterator stays open across retries of this transaction and is closed when
                // this batch's try block ends.
                new RewriteFileMetadata(this, preprocessingVolume, fileEntries,
                        lastFileId, volumeDomainId, numProcessed).executeWithRetry();

                // Counts only regular files, so a batch moving the count from 99995 to 100003 logs
                // nothing, while a first batch with no regular files logs at 0.
                if (numProcessed[0] % filesBetweenProgressMessages.get() == 0) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%d) Preprocessed %d files from pulled database for volume %s.",
                            preprocessingVolume.getDeviceId(), numProcessed[0],
                            checkpointFileNameText);
                }
            }
        }

        return numProcessed[0];
    }

    private void initAccounting() throws ErrorResponseException {
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();
        // Reset here since the visitor only accumulates.
        failureDomainFiles = 0;
        try {
            new InitFailureDomainAccounting(this, preprocessingVolume).executeWithRetry();
        } catch (Exception e) {
            // executeWithRetry throws its ErrorResponseException unchecked
            if (e instanceof ErrorResponseException) {
                // ErrorResponseException passes through unchanged with its original error type.
                throw e;
            }
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Cancelled preprocessing of pulled volume %s because of unexpected exception: %s",
                    checkpointFileNameText, e);
            // Any other failure here is logged and rethrown as INTERNAL_SERVER_ERROR, wrapping the
            // cause.
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Links the root entry under the checkpoint's file name, if it is not named so yet.
     */
    private void setRootFileName(ResultHandler context) {
        // Returns once executeWithRetry does; the caller waits on the handler separately.
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();
        new SetRootFileName(this, preprocessingVolume, context).executeWithRetry();
    }

    private boolean isRootFileNamed() {
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();
        // File id 1 is the root; fetched outside any transaction and used only by the assertion in
        // process.
        FileMetadataRecord root = preprocessingVolume.getMetadataById(1L, null);
        return root.getFileName().equals(checkpointFileName);
    }

    private void addReplicas() throws ErrorResponseException {
        VolumeMetadataStore preprocessingVolume = volume.forPreprocessing();

        // Each listed device other than this one is handled in turn; a device that exhausts its
        // retries gets no replica, and the loop moves on with no error.
        for (Object o : replicaDeviceIds) {
            long replicaDeviceId = (Long) o;

            if (replicaDeviceId == preprocessingVolume.getDeviceId()) {
                // Skip the current device.
                continue;
            }

            // Counts down across both the sync check and the add call: with 20, failures in either
            // phase total at most 21 attempts.
            int addReplicaRetry = replicaAddRetries.get();
            while (addReplicaRetry >= 0) {
                {
                    final CompletionWaiter syncWaiter = CompletionWaiter.create();
                    // The device id goes in as its decimal string.
                    preprocessingVolume
                            .requestStart(Long.toString(replicaDeviceId), syncWaiter);
                    try {
                        syncWaiter.await();
                    } catch (ErrorResponseException e) {
                        // Replica is not in sync, wait.
                        Logging.logMessage(
                                Logging.LEVEL_INFO,
                                this,
                                "(d:%d) Pulled volume %s not yet in sync for adding replica %d: %s%s",
                                preprocessingVolume.getDeviceId(), checkpointFileNameText,
                                replicaDeviceId, e.getMessage(),
                                addReplicaRetry > 0 ? ", will retry in "
                                        + replicaAddRetryDelay.getInMs()
                                        + " milliseconds."
                                        : ", aborting after " + replicaAddRetries.get()
                                        + " retries.");

                        // Post-decrement: at 0 the test fails but still drops the counter to -1,
                        // so continue ends the while loop instead of retrying without a sleep.
                        if (addReplicaRetry-- > 0) {
                            try {
                                Thread.sleep(replicaAddRetryDelay.getInMs());
                            } catch (InterruptedException interruptedException) {
                                // Restores the interrupt flag before turning the interruption into
                                // an ErrorResponseException, which abandons the remaining devices.
                                Thread.currentThread().interrupt();
                                throw new ErrorResponseException(
                                        RpcChecks.error(
                                                "Service interrupted during checkIfInSyncForReplicaAddOnPreprocessing"));
                            }
                        }
                        continue;
                    }
                }
                final CompletionWaiter addReplicaWaiter = CompletionWaiter.create();
                preprocessingVolume.setMirrorVersion(replicaDeviceId, -1,
                        addReplicaWaiter);
                try {
                    // A failure here restarts from the sync check, not just the add call, under
                    // the same shared countdown.
                    addReplicaWaiter.await();
                } catch (ErrorResponseException e) {
                    Logging.logMessage(
                            Logging.LEVEL_INFO,
                            this,
                            "(d:%d) Could not add replica device %d to pulled volume %s: %s%s",
                            preprocessingVolume.getDeviceId(), replicaDeviceId,
                            checkpointFileNameText, e.getMessage(),
                            addReplicaRetry > 0 ? ", will retry in "
                                    + replicaAddRetryDelay.getInMs() + " milliseconds."
                                    : ", aborting after " + replicaAddRetries.get()
                                    + " retries.");

                    if (addReplicaRetry-- > 0) {
                        try {
                            Thread.sleep(replicaAddRetryDelay.getInMs());
                        } catch (InterruptedException interruptedException) {
                            Thread.currentThread().interrupt();
                            throw new ErrorResponseException(RpcChecks.error(
                                    "Service interrupted during addReplica"));
                        }
                    }
                    continue;
                }

                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%d) Added replica device %d to pulled volume %s.",
                        preprocessingVolume.getDeviceId(), replicaDeviceId,
                        checkpointFileNameText);
                // Success leaves the retry loop and moves to the next device.
                break;
            }
        }
    }

    private void setPreprocessingState(
            DIRVOLUMES$AsyncReplicationState$PreprocessingState state) {
        // Transitions inside the switch go through here; the not-pulled path in process updates
        // the state directly and logs nothing.
        preprocessingStates.updatePreprocessingState(checkpointFileName, state);
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Set preprocessing state for volume %s: %s", volume.getDeviceId(),
                checkpointFileName.toStringUtf8(), state);
    }
}

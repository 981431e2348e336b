/*
 * Drives one file through placement enforcement, choosing the action from the file's condition:
 * finish at once, forget an orphan, correct segments, truncate an expired retention file, or mark
 * the file gone. For a policy mismatch it groups corrections by segment offset and runs one
 * SegmentEnforcer per offset. handleResult counts down the segment results, keeps the descriptor
 * with the highest layout version, and then has FileSizeCallback validate the file size. The
 * shared PlacementState collects the outcome. Its committed flag marks that a final failure or
 * file-error record has begun, so later results and errors are dropped. The package's callback
 * classes read these fields and end the file through callback.succeed or callback.fail.
 */
package com.peldavik.placement.enforce;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.maintenance.RemoteEcRequestDispatcher;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.maintenance.progress.ProgressStatus;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails$ErrorCode;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.LocalRegistry;

/**
 * Enforces the placement policy on a single file, running one segment enforcer
 * per segment that has corrections.
 */
public class FilePlacementEnforcer extends ResultHandler {
    
    /**
     * Package-visible so DescriptorCallback can copy an orphan's descriptor through it.
     */
    final CopyRateLimiter storageClient;
    private final MetadataRequestFactory metadataClient;
    private final ForwardingClient replicaClient;
    final LocalRegistry localRegistry;
    private final RemoteEcRequestDispatcher volumeInfo;
    
    final boolean skipDeleteForDrain;
    /**
     * Receives the PlacementState on success or an ErrorResponse on failure, on the paths this
     * class and its callbacks follow.
     */
    final ResultHandler callback;
    
    final PlacementFile file;
    
    final PlacementState state;
    
    final ProgressBase taskContext;
    
    /**
     * Descriptor with the highest layout version seen so far.
     */
    FILEDATAMODEL$FileStorageDescriptor descriptor;
    
    /**
     * Countdown of pending results from segments. Initially set to the number of
     * segments to be processed.
     */
    int pendingCount;
    
    public FilePlacementEnforcer(PlacementFile data, MetadataRequestFactory metadataRequestFactory, CopyRateLimiter storageClient, ForwardingClient replicaClient,
        LocalRegistry localRegistry, RemoteEcRequestDispatcher volumeInfo, boolean skipDeleteForDrain, ProgressBase taskContext, ResultHandler callback) {
        this.metadataClient = metadataRequestFactory;
        this.storageClient = storageClient;
        this.replicaClient = replicaClient;
        this.localRegistry = localRegistry;
        this.volumeInfo = volumeInfo;
        this.callback = callback;
        this.file = data;
        this.skipDeleteForDrain = skipDeleteForDrain;
        this.taskContext = taskContext;
        // Starts as the file's own descriptor, so the first segment result is compared against it
        // in handleResult.
        this.descriptor = data.getFileStorageDescriptor();
        // Built last because the state's getFile reads this enforcer's file.
        this.state = new PlacementState(this);
    }
    
    public void enforce() {
        switch (file.getCondition()) {
            case OK:
                assert (file.getCorrections().isEmpty());
                callback.succeed(state);
                break;
            case FILE_ORPHANED:
                assert (file.getCorrections().isEmpty());
                state.state = ProgressStatus.ORPHANED_FILE;
                // DescriptorCallback either copies the returned descriptor or marks the file gone
                // when none comes back.
                metadataClient.forgetOrphanedFile(file.getVolumeUuid(), file.getFileId(), new DescriptorCallback(this));
                break;
            case REPLICA_SET_DOES_NOT_MATCH_POLICY:
                state.state = ProgressStatus.REPLICA_SET_POLICY_MISMATCH;
                // With no corrections there is no segment work and no size check: the file
                // succeeds at once with the mismatch status.
                if (file.getCorrections().isEmpty()) {
                    callback.succeed(state);
                    return;
                }
                // HashMultimap keeps a set per key, so corrections that are equal for the same
                // offset collapse to one. For example, corrections at offsets 0, 0 and 1048576
                // give two keys, so pendingCount is 2.
                Multimap<Long, MRCMANAGEMENT$StorageFileCorrections> correctionsBySegment = HashMultimap.create();
                for (MRCMANAGEMENT$StorageFileCorrections correction : file.getCorrections()) {
                    correctionsBySegment.put(correction.getSegmentOffset(), correction);
                }
                // Set before the first run so that a result delivered while run is still executing
                // counts down from the full total.
                pendingCount = correctionsBySegment.keySet().size();
                try {
                    for (Long offset : correctionsBySegment.keySet()) {
                        new SegmentEnforcer(file, offset, metadataClient, storageClient, localRegistry, replicaClient,
                            volumeInfo, correctionsBySegment.get(offset), skipDeleteForDrain, this)
                                .run();
                    }
                }
                catch (ErrorResponseException exc) {
                    // Marked committed before failing, so results from segments already started no
                    // longer reach the callback.
                    state.committed = true;
                    callback.fail(exc.getErrorResponse());
                }
                break;
            case RETENTION_EXPIRED:
                state.state = ProgressStatus.RETENTION_EXPIRED;
                // Without retention data no truncate request is sent, and the file counts as gone.
                if (!file.hasRetentionData()) {
                    state.fileGone = true;
                    callback.succeed(state);
                }
                else {
                    long epoch = file.getEpoch();
                    ByteString cookie = file.getCookie();
                    // The file's epoch and cookie go with the request; TruncateCallback treats
                    // both success and ENOENT as the file being gone.
                    replicaClient.sendOffsetRequest(file.getVolumeUuid(), epoch, cookie, file.getFileId(), new TruncateCallback(this));
                }
                break;
            case FILE_UNKNOWN_TO_VOLUME:
            // An unknown file or volume is not an error; both finish the file as gone.
            case VOLUME_UNKNOWN:
                state.fileGone = true;
                callback.succeed(state);
                break;
            default:
                ErrorReporter.report(new UnsupportedOperationException(file.getCondition() + " not supported by the enforce file placement task"));
        }
    }
    
    /**
     * Processes a result for an enforced segment. If the result carries a non-OK
     * state, it replaces the current state and error message of the entire file.
     * <p>
     * If the file is not deleted and the state is lost, majority inaccessible or
     * EC repair failed, the file error is recorded immediately.
     * <p>
     * If all results have been processed by this point, cascades to {@link
     * #checkFileSize}
     */
    public void handleResult(SegmentResult result) {
        // Once committed, the file's outcome is already on its way, so late segment results are
        // ignored.
        if (state.committed) {
            return;
        }
        applyResult(result);
        
        // final states
        if (!state.deleted) {
            // These checks apply only to files not deleted. EC_REPAIR_FAILED is recorded with the
            // LOST code, the same as LOST. Each branch returns before the countdown, and
            // committed, set by abortWithDetails, drops the remaining results.
            if (state.state == ProgressStatus.MAJORITY_INACCESSIBLE) {
                abortWithCode(MRCDATAMODEL$FileErrorDetails$ErrorCode.MAJORITY_INACCESSIBLE, state.errorMessage);
                return;
            } else if (state.state == ProgressStatus.LOST) {
                abortWithCode(MRCDATAMODEL$FileErrorDetails$ErrorCode.LOST, state.errorMessage);
                return;
            } else if (state.state == ProgressStatus.EC_REPAIR_FAILED) {
                abortWithCode(MRCDATAMODEL$FileErrorDetails$ErrorCode.LOST, state.errorMessage);
                return;
            }
        }
        
        // Only a strictly higher layout version replaces the kept descriptor; on equal versions
        // the earlier one stays.
        if (result.getDescriptor().getFileLayout().getVersion() > descriptor.getFileLayout().getVersion()) {
            descriptor = result.getDescriptor();
        }
        
        pendingCount -= 1;
        // After the last segment, the kept descriptor is stored on the file before the size check
        // uses it.
        if (pendingCount == 0) {
            file.setDescriptor(descriptor);
            checkFileSize();
        }
    }
    
    /**
     * Applies <b>result</b> to <b>state</b>.
     */
    private void applyResult(SegmentResult result) {
        // The checks run in order: gone, retry, deleted. Each returns early, so a result flagged
        // both gone and mismatched sets only fileGone. A non-OK state overwrites whatever an
        // earlier segment stored, so the last non-OK segment decides the file's state and message.
        if (result.getFileGone()) {
            state.fileGone = true;
            return;
        }
        
        if (result.getRetry()) {
            state.retry = true;
            return;
        }

        if (result.getDeleted()) {
            state.deleted = true;
            return;
        }
        
        if (result.getReplicaMismatch()) {
            state.replicaMismatch = true;
        }
        
        if (result.getState() == ProgressStatus.OK) {
            return;
        }
        
        state.state = result.getState();
        state.errorMessage = result.getErrorMessage();
    }
    
    public void reportError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // Only the first error fails the callback; later ones, and results after it, are ignored.
        if (state.committed) {
            return;
        }
        state.committed = true;
        callback.fail(errorResponse);
    }
    
    /**
     * Validates the resulting file size.
     */
    private void checkFileSize() {
        // The size is checked only while the state is still REPLICA_SET_POLICY_MISMATCH, meaning
        // no segment reported a non-OK state. A gone file, or any other state, succeeds without
        // the check.
        if (state.fileGone || state.state != ProgressStatus.REPLICA_SET_POLICY_MISMATCH) {
            callback.succeed(state);
        } else {
            // Sends the highest-version descriptor kept in handleResult, encoded by the file.
            replicaClient.sendPairRequest(file.encodeDescriptor(descriptor), file.getVolumeUuid(), file.getFileId(), new FileSizeCallback(this));
        }
    }
    
    /**
     * Marks the file as having an error.
     */
    private void abortWithCode(MRCDATAMODEL$FileErrorDetails$ErrorCode error, String details) {
        abortWithDetails(error, details, null);
    }
    
    /**
     * Marks the file as having an error. The optional log message is logged
     * once the error has been recorded.
     */
    final void abortWithDetails(MRCDATAMODEL$FileErrorDetails$ErrorCode error, String details, String log) {
        // Committed is set before the request, so segment results that arrive while the error is
        // being stored are dropped. ReportCallback finishes the file from there.
        state.committed = true;
        metadataClient.setFileError(state.getFile().getVolumeUuid(), state.getFile().getFileId(), error, details,
            new ReportCallback(this, log));
    }

    @Override
    public void onSuccess(Object result) {
        // Segment results arrive here, so this enforcer is itself the handler each SegmentEnforcer
        // reports to.
        handleResult((SegmentResult) result);
    }

    @Override
    public void onFailure(Object error) {
        reportError((RPC$RPCHeader$ErrorResponse) error);
    }
}

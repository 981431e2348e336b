/*
 * Routes write requests on a replicated file. A primary write first tries a fast path admitted by
 * the file's access guard. There this handler builds the object write itself and hands it to the
 * dispatcher with a quorum derived from the replica list. Otherwise the write is queued, or, with
 * a replica state present and the primary role confirmed, sent straight to the backend. Backup
 * writes follow an enqueue, role-check, execute sequence, and both backend execute methods reserve
 * bytes for the payload and open the file before calling the backend.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.FileAccessGuard;
import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaSetUtil;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.StageContext;
import com.peldavik.data.replication.options.WriteOptions;
import com.peldavik.data.storage.ObjectWriteRequest;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.foundation.async.Tracer;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.STORAGESERVICE;

import java.util.List;

/**
 * Handles the write-related replicated operations:
 * <ul>
 *   <li>{@link #onReplicatedWrite} -- write on the primary</li>
 *   <li>{@link #onBackupWrite} -- write on a backup</li>
 * </ul>
 */
public class ReplicatedWriteHandler extends ReplicationStage {
    /**
     * Static, so the counts are shared by all handler instances in the process.
     */
    private static final Metric bypassWritesMetric = new Metric("/data/replication/bypass_writes",
            Metrics.MetricDescription.Unit.NO_UNIT, "Number of writes that bypassed the replication stage.");
    private static final Metric initialFastWritesMetric = new Metric("/osd/replication/initial_fast_writes",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the initial fast write path was used.");
    private static final Metric initialFastWriteResetMetric = new Metric("/osd/replication/initial_fast_write_reset",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times the a reset was triggered after initial fast writes.");
    /**
     * Built from the local device id; used only to work out the block count for each new
     * ObjectWriteRequest.
     */
    private final DeviceLimiter deviceLimiter;

    public ReplicatedWriteHandler(StageContext context) {
        super(context);
        this.deviceLimiter = new DeviceLimiter(context.getServer().getLocalDevice().getDeviceId());
    }


    public void onReplicatedWrite(ReplicatedFile file, long offset, boolean commitWrite, boolean lastWrite,
                                  boolean ignoreScatterGatherReadInFastPath, boolean doTruncate, List objectList,
                                  ReusableBuffer buffer, WriteOptions writeOptions,
                                  GlobalTypes.OSDWriteResponse fastWriteResponse,
                                  STORAGESERVICE.WriteRequest.TruncateParameter truncateParameter, Callback completion,
                                  ExecutionContext context) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "replicated write received (f:%s)", file.getFileId());
        }

        // The guard is closed by try-with-resources before the fallback, so the slower routes
        // below run without holding it.
        try (FileAccessGuard guard = file.openAccess()) {
            // admits is passed true only for writes with no truncation and no truncate parameter.
            if (guard.admits(!doTruncate && truncateParameter == null)) {
                executeReplicatedWrite(file, offset, commitWrite, lastWrite, ignoreScatterGatherReadInFastPath,
                        doTruncate, objectList, buffer, writeOptions, fastWriteResponse, completion, context);
                return;
            }
        }

        // When queuing is required, the full argument set is stored in a ReplicatedWriteTask.
        if (context.mustEnqueue()) {
            Tracer.trace("ReplSt:write:enqueue");
            enqueueOperation(file, context, new ReplicatedWriteTask(this, file, completion, offset, commitWrite,
                    lastWrite, ignoreScatterGatherReadInFastPath, doTruncate, objectList, buffer, writeOptions,
                    fastWriteResponse, truncateParameter));
            return;
        }
        // Reached when the guard did not admit the write and queuing is not required.
        ReplicaState backend = file.getReplicaState();
        if (backend != null) {
            if (rejectIfWrongRole(file, backend, ReplicaRoleFilter.PRIMARY, completion)) {
                return;
            }
            // Counts writes that skipped the queue because a replica state was already present.
            bypassWritesMetric.increment();
            executeWriteOnPrimary(backend, file, offset, commitWrite, lastWrite, ignoreScatterGatherReadInFastPath,
                    doTruncate, objectList, buffer, writeOptions, fastWriteResponse, truncateParameter, completion,
                    context);
            return;
        }
        // No replica state yet, so the write waits in the file's queue.
        Tracer.trace("ReplSt:write:enqueue");
        enqueueOperation(file, context, new ReplicatedWriteTask(this, file, completion, offset, commitWrite,
                lastWrite, ignoreScatterGatherReadInFastPath, doTruncate, objectList, buffer, writeOptions,
                fastWriteResponse, truncateParameter));
    }

    private void executeReplicatedWrite(ReplicatedFile file, long offset, boolean commitWrite, boolean lastWrite,
                                        boolean ignoreScatterGatherReadInFastPath, boolean doTruncate, List objectList,
                                        ReusableBuffer buffer, WriteOptions writeOptions,
                                        GlobalTypes.OSDWriteResponse fastWriteResponse, Callback completion,
                                        ExecutionContext context) {
        // The replica list does not include the local copy, which is why one is added below for
        // the set size.
        List localReplicaList = file.getReplicaList();
        if (localReplicaList == null) {
            completion.failed(ReplicaState.NO_REPLICA_LIST);
            return;
        }
        ObjectWriteRequest writeObject;
        boolean isInitialFastWrite;
        try {
            // Construction can throw ErrorResponseException, which fails the completion before
            // anything is dispatched.
            writeObject = new ObjectWriteRequest(offset, objectList, file.getFileInfo(),
                    deviceLimiter.computeBlocks(file.getFileInfo().getObjectSizeBytes(), file.getFileInfo().getBlockSizeBytes()),
                    buffer, doTruncate);
            // Uses the non-short-circuit &, so isFastEligible is evaluated even when the
            // scatter-gather flag is set.
            isInitialFastWrite = !ignoreScatterGatherReadInFastPath & writeObject.isFastEligible();
        } catch (ErrorResponseException e) {
            completion.failed(e.getErrorResponse());
            return;
        }
        // Example: two backups give a set of three; quorumSize(3) decides how many members must
        // succeed, and WriteQuorumCallback later compares the surviving members against it.
        int replicaSetSize = localReplicaList.size() + 1;
        int quorum = ReplicaSetUtil.quorumSize(replicaSetSize);
        // The completion is answered by WriteQuorumCallback, which also classifies retryable
        // failures.
        this.context.getDispatcher().replicateWrite(file, localReplicaList, quorum, writeObject, commitWrite, lastWrite,
                buffer, writeOptions, new WriteQuorumCallback(this, completion, localReplicaList, file,
                        replicaSetSize, quorum), context);
        initialFastWritesMetric.increment();
        // For an initial fast write, finishWrite is called right after dispatch, without waiting
        // for the quorum reply.
        if (isInitialFastWrite) {
            this.context.finishWrite(file, context);
            initialFastWriteResetMetric.increment();
        }
    }

    /**
     * Primary write through the backend, used when the fast path was not admitted. Bytes are
     * reserved and the file is opened before the call. WriteRetryCallback holds the handle and
     * turns retryable failures into an error response against the captured version.
     */
    private void executeWriteOnPrimary(ReplicaState backend, ReplicatedFile file, long offset, boolean commitWrite,
                                       boolean lastWrite, boolean ignoreScatterGatherReadInFastPath,
                                       boolean doTruncate, List objectList, ReusableBuffer buffer,
                                       WriteOptions writeOptions, GlobalTypes.OSDWriteResponse fastWriteResponse,
                                       STORAGESERVICE.WriteRequest.TruncateParameter truncateParameter,
                                       Callback completion, ExecutionContext context) {
        Tracer.trace("ReplSt:write:execute");
        // A null buffer reserves zero bytes.
        file.reservePrimaryBytes(buffer == null ? 0 : buffer.remaining());
        FileOpenHandle holder = file.open(true);
        // Version captured before the write, for error reporting on retryable failures.
        long originalVersion = holder.getReplicaSet().getReplicaSetVersion();
        // All request flags, the fast write response and the truncate parameter go unchanged to
        // the backend.
        backend.write(holder, offset, commitWrite, lastWrite, ignoreScatterGatherReadInFastPath, doTruncate, objectList,
                buffer, writeOptions, fastWriteResponse, truncateParameter,
                new WriteRetryCallback(this, holder, completion, file, originalVersion, backend), context);
    }


    /**
     * Backup-side write of one object at the version the sender expected, routed through enqueue,
     * role check and execute like the truncate handlers.
     */
    public void onBackupWrite(ReplicatedFile file, ObjectWriteRequest o, long originalVersion,
                              long previousCompleteObjectCount, long newCompleteObjectCount, boolean commitWrite,
                              boolean lastWrite, boolean sync, ReusableBuffer buffer,
                              WriteOptions writeOptions, int replicaIndex, Callback completion, ExecutionContext context) {
        // Only sync requests may arrive without a payload; both size logging and byte reservation
        // treat a null buffer as zero.
        assert buffer != null || sync;
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup write received (f:%s o:%d size:%d v:%d expected:%d)",
                file.getFileId(), o.getObjectNumber(), buffer == null ? 0 : buffer.remaining(),
                o.getObjectVersion(), originalVersion);
        // Queued when the context demands it, before any replica state lookup.
        if (context.mustEnqueue()) {
            Tracer.trace("ReplSt:bupWr:enqueue");
            enqueueOperation(file, context, new BackupWriteTask(this, file, completion, o, originalVersion,
                    previousCompleteObjectCount, newCompleteObjectCount, commitWrite, lastWrite, sync, buffer,
                    writeOptions, replicaIndex));
            return;
        }
        ReplicaState backend = file.getReplicaState();
        if (backend != null) {
            if (rejectIfWrongRole(file, backend, ReplicaRoleFilter.BACKUP, completion)) {
                return;
            }
            executeBackupWrite(backend, file, o, originalVersion, previousCompleteObjectCount,
                    newCompleteObjectCount, commitWrite, lastWrite, sync, buffer, writeOptions, replicaIndex,
                    completion, context);
            return;
        }
        Tracer.trace("ReplSt:bupWr:enqueue");
        enqueueOperation(file, context, new BackupWriteTask(this, file, completion, o, originalVersion,
                previousCompleteObjectCount, newCompleteObjectCount, commitWrite, lastWrite, sync, buffer,
                writeOptions, replicaIndex));
    }

    private void executeBackupWrite(ReplicaState backend, ReplicatedFile file, ObjectWriteRequest o,
                                    long originalVersion, long previousCompleteObjectCount,
                                    long newCompleteObjectCount, boolean commitWrite, boolean lastWrite, boolean sync,
                                    ReusableBuffer buffer, WriteOptions writeOptions, int replicaIndex,
                                    Callback completion, ExecutionContext context) {
        Tracer.trace("ReplSt:bupWr:execute");
        // Reserve and then open, the same order as in executeWriteOnPrimary.
        file.reserveBackupBytes(buffer == null ? 0 : buffer.remaining());
        FileOpenHandle holder = file.open(true);
        // ReplicatedWriteCompletion takes the handle and closes it after answering, so no close is
        // needed here.
        backend.backupWrite(holder, o, originalVersion, previousCompleteObjectCount, newCompleteObjectCount, commitWrite,
                lastWrite, sync, buffer, writeOptions, replicaIndex,
                new ReplicatedWriteCompletion(this, completion, file, backend, holder), context);
    }
}

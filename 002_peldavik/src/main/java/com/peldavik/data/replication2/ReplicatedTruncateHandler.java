/*
 * Routes truncate requests for a replicated file to its replica state, either at once or through
 * the file's operation queue. Most entry points first honour context.mustEnqueue by queuing a
 * task. If the file has a replica state, they then reject calls that arrive at the wrong role
 * (primary or backup) and run the matching execute method. With no replica state yet, the request
 * is queued as a task. The execute methods open the file, pass the handle to the backend call, and
 * let the reply wrapper or the retry callback finish the request.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.FileOpenHandle;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.StageContext;
import com.peldavik.data.replication.options.WriteOptions;
import com.peldavik.data.storage.ObjectWriteRequest;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.foundation.async.Tracer;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;

import java.util.List;

/**
 * Handles the truncate-related replicated operations:
 * <ul>
 *   <li>{@link #onReplicatedTruncate} -- truncate on the primary</li>
 *   <li>{@link #onGetTruncateLog} -- retrieve the truncate log on the primary</li>
 *   <li>{@link #onBackupTruncateAndWrite} -- combined truncate-and-write on a backup</li>
 *   <li>{@link #onBackupTruncate} -- truncate on a backup</li>
 *   <li>{@link #onBackupEvictTruncateLog} -- truncate log eviction on a backup</li>
 * </ul>
 */
public class ReplicatedTruncateHandler extends ReplicationStage {
    public ReplicatedTruncateHandler(StageContext context) {
        super(context);
    }


    /**
     * Primary-side truncate: with a replica state present, it is checked for the primary role and
     * run directly; otherwise a ReplicatedTruncateTask carries the arguments until it can run.
     */
    public void onReplicatedTruncate(ReplicatedFile replica, long versionNumber, long truncateObjectSize,
                                     WriteOptions writeOptions, Callback completion, ExecutionContext context) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "replicated truncate received (f:%s)", replica.getFileId());
        // A null replica state sends the request to the queue instead of running it.
        ReplicaState backend = replica.getReplicaState();
        if (backend != null) {
            if (rejectIfWrongRole(replica, backend, ReplicaRoleFilter.PRIMARY, completion)) {
                return;
            }
            executeTruncate(backend, replica, versionNumber, truncateObjectSize, writeOptions, completion, context);
            return;
        }
        enqueueOperation(replica, context,
                new ReplicatedTruncateTask(this, replica, completion, versionNumber, truncateObjectSize, writeOptions));
    }

    private void executeTruncate(ReplicaState backend, ReplicatedFile replica, long versionNumber,
                                 long truncateObjectSize, WriteOptions writeOptions, Callback completion, ExecutionContext context) {
        // The opened handle is held by the retry callback, which takes it as its listener holder.
        FileOpenHandle holder = replica.open(true);
        // Version read before the truncate starts, so a later retryable failure is reported
        // against the set as it was when the request began.
        long originalVersion = holder.getReplicaSet().getReplicaSetVersion();
        // The retry callback receives the handle, the caller's completion, the replica, the
        // captured version and the backend; TruncateRetryCallback overrides only the
        // retryable-error case.
        backend.truncate(holder, versionNumber, truncateObjectSize, writeOptions,
                new TruncateRetryCallback(this, holder, completion, replica, originalVersion, backend), context);
    }


    /**
     * Fetches the truncate log for the given version from the primary's replica state.
     */
    public void onGetTruncateLog(ReplicatedFile replica, long versionNumber, Callback completion,
                                 ExecutionContext context) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "getTruncateLog received (f:%s)", replica.getFileId());
        // When the context requires queuing, the task goes to the file's queue before any role
        // check.
        if (context.mustEnqueue()) {
            enqueueOperation(replica, context, new GetTruncateLogTask(this, replica, completion, versionNumber));
            return;
        }
        ReplicaState backend = replica.getReplicaState();
        if (backend != null) {
            if (rejectIfWrongRole(replica, backend, ReplicaRoleFilter.PRIMARY, completion)) {
                return;
            }
            executeGetTruncateLog(backend, versionNumber, completion, context);
            return;
        }
        // Without a replica state, the task is queued with the same arguments the direct path
        // would use.
        enqueueOperation(replica, context, new GetTruncateLogTask(this, replica, completion, versionNumber));
    }

    private void executeGetTruncateLog(ReplicaState backend, long versionNumber, Callback completion,
                                       ExecutionContext context) {
        // No file handle is opened here, so the reply wrapper gets only the completion.
        backend.getTruncateLog(versionNumber, ReplyCallback.wrap(completion), context);
    }


    public void onBackupTruncateAndWrite(ReplicatedFile replica, long previousTruncateSizeBytes,
                                         long newTruncateSizeBytes, long truncateObjectSizeBytes,
                                         List truncateObjectNumbers, ObjectWriteRequest writeObject,
                                         ReusableBuffer buffer, WriteOptions writeOptions, int quorumSize,
                                         Callback completion, ExecutionContext context) {
        // A payload is required, because both the log line and the byte reservation read
        // buffer.remaining().
        assert buffer != null;
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "backup truncate and write received (f:%s o:%d size:%d v:%d expected:%d)", replica.getFileId(),
                writeObject.getObjectNumber(), buffer.remaining(), writeObject.getObjectVersion(), previousTruncateSizeBytes);
        // The same task is built here and in the no-backend case below; only the route that leads
        // to it differs.
        if (context.mustEnqueue()) {
            Tracer.trace("ReplSt:backupTruncateAndWrite:enqueue");
            enqueueOperation(replica, context, new BackupTruncateAndWriteTask(this, replica, completion,
                    previousTruncateSizeBytes, newTruncateSizeBytes, truncateObjectSizeBytes, truncateObjectNumbers,
                    writeObject, buffer, writeOptions, quorumSize));
            return;
        }
        ReplicaState backend = replica.getReplicaState();
        if (backend != null) {
            // rejectIfWrongRole returns true when it has handled the request, and then nothing
            // else runs.
            if (rejectIfWrongRole(replica, backend, ReplicaRoleFilter.BACKUP, completion)) {
                return;
            }
            executeBackupTruncateAndWrite(backend, replica, previousTruncateSizeBytes, newTruncateSizeBytes,
                    truncateObjectSizeBytes, truncateObjectNumbers, writeObject, buffer, writeOptions, quorumSize,
                    completion, context);
            return;
        }
        Tracer.trace("ReplSt:backupTruncateAndWrite:enqueue");
        enqueueOperation(replica, context, new BackupTruncateAndWriteTask(this, replica, completion,
                previousTruncateSizeBytes, newTruncateSizeBytes, truncateObjectSizeBytes, truncateObjectNumbers,
                writeObject, buffer, writeOptions, quorumSize));
    }

    /**
     * Called directly and also from BackupTruncateAndWriteTask when a queued request runs. Backup
     * bytes are reserved from the buffer's remaining size before the file is opened, and the
     * opened handle goes into the reply wrapper together with the completion.
     */
    final void executeBackupTruncateAndWrite(ReplicaState backend, ReplicatedFile replica,
                                             long previousTruncateSizeBytes, long newTruncateSizeBytes,
                                             long truncateObjectSizeBytes, List truncateObjectNumbers,
                                             ObjectWriteRequest writeObject, ReusableBuffer buffer,
                                             WriteOptions writeOptions, int quorumSize,
                                             Callback completion, ExecutionContext context) {
        Tracer.trace("ReplSt:backupTruncateAndWrite:execute");
        replica.reserveBackupBytes(buffer.remaining());
        FileOpenHandle holder = replica.open(true);
        backend.truncateAndWrite(holder, previousTruncateSizeBytes, newTruncateSizeBytes, truncateObjectSizeBytes,
                truncateObjectNumbers, writeObject, buffer, writeOptions, quorumSize,
                ReplyCallback.wrap(holder, completion), context);
    }


    /**
     * Backup-side truncate of the listed object numbers, with the same enqueue, role-check and
     * execute steps as the other backup entry points.
     */
    public void onBackupTruncate(ReplicatedFile replica, List truncateObjectNumbers, WriteOptions writeOptions,
                                 int quorumSize, Callback completion, ExecutionContext context) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup truncate received (f:%s)", replica.getFileId());
        if (context.mustEnqueue()) {
            enqueueOperation(replica, context, new BackupTruncateTask(this, replica, completion, truncateObjectNumbers,
                    writeOptions, quorumSize));
            return;
        }
        ReplicaState backend = replica.getReplicaState();
        if (backend != null) {
            if (rejectIfWrongRole(replica, backend, ReplicaRoleFilter.BACKUP, completion)) {
                return;
            }
            executeBackupTruncate(backend, replica, truncateObjectNumbers, writeOptions, quorumSize, completion, context);
            return;
        }
        enqueueOperation(replica, context, new BackupTruncateTask(this, replica, completion, truncateObjectNumbers,
                writeOptions, quorumSize));
    }

    /**
     * Unlike truncate-and-write, this path reserves no bytes before calling truncateBackup.
     */
    private void executeBackupTruncate(ReplicaState backend, ReplicatedFile replica, List truncateObjectNumbers,
                                       WriteOptions writeOptions, int quorumSize, Callback completion,
                                       ExecutionContext context) {
        // The handle is passed both to the backend and to the reply wrapper.
        FileOpenHandle holder = replica.open(true);
        backend.truncateBackup(holder, truncateObjectNumbers, writeOptions, quorumSize,
                ReplyCallback.wrap(holder, completion), context);
    }


    /**
     * Backup-side eviction of the given truncate logs under the supplied quorum size, routed the
     * same way as onBackupTruncate.
     */
    public void onBackupEvictTruncateLog(ReplicatedFile replica, int quorumSize, List truncateLogs,
                                         Callback completion, ExecutionContext context) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup evict truncate log received (f:%s)", replica.getFileId());
        if (context.mustEnqueue()) {
            enqueueOperation(replica, context,
                    new BackupEvictTruncateLogTask(this, replica, completion, quorumSize, truncateLogs));
            return;
        }
        ReplicaState backend = replica.getReplicaState();
        if (backend != null) {
            if (rejectIfWrongRole(replica, backend, ReplicaRoleFilter.BACKUP, completion)) {
                return;
            }
            executeBackupEvictTruncateLog(backend, replica, quorumSize, truncateLogs, completion, context);
            return;
        }
        enqueueOperation(replica, context,
                new BackupEvictTruncateLogTask(this, replica, completion, quorumSize, truncateLogs));
    }

    private void executeBackupEvictTruncateLog(ReplicaState backend, ReplicatedFile replica, int quorumSize,
                                               List truncateLogs, Callback completion, ExecutionContext context) {
        // Each backup execute method here opens the file the same way, with open(true), before
        // calling the backend.
        FileOpenHandle holder = replica.open(true);
        backend.evictTruncateLog(holder, quorumSize, truncateLogs, ReplyCallback.wrap(holder, completion), context);
    }
}

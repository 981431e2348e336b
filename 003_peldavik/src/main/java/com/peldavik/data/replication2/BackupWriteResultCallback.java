/*
 * Completes a backup write. A success stops the latency timer and goes to the responder, and most
 * errors do the same. An OBJECT_VERSION_MISMATCH on an open backup that carries data is instead
 * handed back to BackupOperation.doWriteBackup with every value captured here, so the write is
 * tried again and the same responder later gets the answer.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Answers a backup write. A write that found the object in another version than the primary
 * expected loads the object from the other replicas and is written again (see
 * BackupOperation.doWriteBackup); every other outcome goes to the responder.
 */
class BackupWriteResultCallback extends ResponseHandler {
    final BackupOperation backup;
    final FileLocation fileInfo;
    final ResponseHandler responder;
    final LatencyTimer timer;
    final BlockWriteData data;
    /**
     * The version the write expected to replace; the retry receives it unchanged, so a repeated
     * write expects the same version.
     */
    final long oldObjectVersion;
    final boolean setAttributes;
    final boolean historical;
    final boolean noData;
    final long maxObjectSize;
    final ReusableBuffer dataBuffer;
    final EcOptions eco;
    final int flags;
    final long length;

    BackupWriteResultCallback(BackupOperation backup, FileLocation fileInfo, ResponseHandler responder,
            LatencyTimer timer, BlockWriteData data, long oldObjectVersion, boolean setAttributes,
            boolean historical, boolean noData, long maxObjectSize, ReusableBuffer dataBuffer,
            EcOptions eco, int flags, long length) {
        this.backup = backup;
        this.fileInfo = fileInfo;
        this.responder = responder;
        this.timer = timer;
        this.data = data;
        this.oldObjectVersion = oldObjectVersion;
        this.setAttributes = setAttributes;
        this.historical = historical;
        this.noData = noData;
        this.maxObjectSize = maxObjectSize;
        this.dataBuffer = dataBuffer;
        this.eco = eco;
        this.flags = flags;
        this.length = length;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // Stopped before the responder runs, so the measurement does not include the responder's
        // own work.
        timer.stop();
        responder.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        // Example: a mismatch while backup.closed and noData are both false is retried. The same
        // mismatch after the backup closed, or on a write with noData set, falls through, and the
        // responder gets the error.
        if (error.getErrorType() == RPC$ErrorType.OBJECT_VERSION_MISMATCH && !backup.closed && !noData) {
            // The timer, buffer and responder move to the retry without being stopped, freed or
            // answered here, and ctx is not passed on.
            backup.doWriteBackup(fileInfo, data, oldObjectVersion, length, maxObjectSize, flags,
                    setAttributes, historical, noData, dataBuffer, eco, timer, responder);
            return;
        }
        timer.stop();
        responder.sendError(error, ctx);
    }
}

/*
 * After a preceding step succeeds, forwards a write of the held object data to the backup's
 * storage. Every stored parameter is passed through in constructor order, and successHandler
 * receives the write's outcome. On an error from the preceding step, the write is skipped, the
 * held write lock is released and the error is sent to failureHandler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.engine.locking.LockHandle;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Writes the object locally once the preceding step succeeded; on failure the
 * write lock is released and the error is forwarded.
 */
class ObjectWriteCallback extends ResponseHandler {

    final FileLocation owner;
    final BlockWriteData ecObject;
    final long offset;
    final boolean flag2;
    final boolean flag3;
    final boolean flag4;
    final int count;
    final long minVersion;
    final long maxVersion;
    final ReusableBuffer buffer;
    final EcOptions ecOptions;
    final ResponseHandler successHandler;
    /**
     * Released here only on the error path; writeObject leaves it untouched.
     */
    final LockHandle writeLock;
    final ResponseHandler failureHandler;
    final BackupOperation backup;
    
    ObjectWriteCallback(BackupOperation backup, FileLocation owner, BlockWriteData omInfo,
            long offset, boolean flag2, boolean flag3, boolean flag4,
            int count, long minVersion, long maxVersion,
            ReusableBuffer buffer, EcOptions ecOptions,
            ResponseHandler successHandler,
            LockHandle writeLock,
            ResponseHandler failureHandler) {
        this.backup = backup;
        this.owner = owner;
        this.ecObject = omInfo;
        this.offset = offset;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.count = count;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.buffer = buffer;
        this.ecOptions = ecOptions;
        this.successHandler = successHandler;
        this.writeLock = writeLock;
        this.failureHandler = failureHandler;
    }


    public void writeObject(Void none, OperationContext ctx) {
        backup.storage.forwardWrite(owner.getFile(),
                ecObject, offset, flag2, flag3, flag4, count,
                minVersion, maxVersion,
                buffer, ecOptions, successHandler, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        // The lock is freed before the failure is reported, so code run by failureHandler does not
        // find it still held.
        writeLock.release();
        failureHandler.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        // Casting to Void accepts only null; all the write's inputs come from the fields.
        writeObject((Void) value, ctx);
    }
}

package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.engine.locking.LockHandle;

/**
 * A backup's pending write that waits for the truncate log it has to replay first (see
 * TruncateLogCallback): the write's parameters, the write lock it holds and whom to answer.
 */
class ReplicatedFile {
    final BackupOperation backup;
    final FileLocation location;
    /** The object written. */
    final long target;
    final long offset;
    final boolean deferCommit;
    final long newVersion;
    final boolean conditional;
    final long length;
    final BlockWriteData data;
    final EcOptions ecOptions;
    final long writeNumber;
    final LockHandle writeLock;
    final ResponseHandler callback;

    ReplicatedFile(BackupOperation backup, FileLocation location, long target, long offset, boolean deferCommit,
            long newVersion, boolean conditional, long length, BlockWriteData data, EcOptions ecOptions,
            long writeNumber, LockHandle writeLock, ResponseHandler callback) {
        this.backup = backup;
        this.location = location;
        this.target = target;
        this.offset = offset;
        this.deferCommit = deferCommit;
        this.newVersion = newVersion;
        this.conditional = conditional;
        this.length = length;
        this.data = data;
        this.ecOptions = ecOptions;
        this.writeNumber = writeNumber;
        this.writeLock = writeLock;
        this.callback = callback;
    }
}

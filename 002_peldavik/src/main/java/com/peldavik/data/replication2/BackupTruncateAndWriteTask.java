/*
 * Queued form of a backup truncate-and-write. It captures every argument of
 * ReplicatedTruncateHandler.onBackupTruncateAndWrite so the request can run later. When the queued
 * task runs, execute hands the arguments back to executeBackupTruncateAndWrite together with the
 * backend, callback and context that BackupOperation supplies.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.replication.options.WriteOptions;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.storage.ObjectWriteRequest;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.List;

class BackupTruncateAndWriteTask extends BackupOperation {
    final ReplicatedTruncateHandler owner;
    final long previousTruncateSizeBytes;
    final long newTruncateSizeBytes;
    final long truncateObjectSizeBytes;
    /**
     * Raw list of object numbers to truncate, passed through unchanged.
     */
    final List truncateObjectNumbers;
    final ObjectWriteRequest writeObject;
    /**
     * Payload buffer; executeBackupTruncateAndWrite reserves backup bytes from its remaining()
     * count, which is read when the task runs, not when it is queued.
     */
    final ReusableBuffer buffer;
    final WriteOptions writeOptions;
    final int quorumSize;


    BackupTruncateAndWriteTask(ReplicatedTruncateHandler owner, ReplicatedFile replica, Callback completion,
                               long previousTruncateSizeBytes, long newTruncateSizeBytes, long truncateObjectSizeBytes,
                               List truncateObjectNumbers, ObjectWriteRequest writeObject, ReusableBuffer buffer,
                               WriteOptions writeOptions, int quorumSize) {
        super(owner, replica, completion);
        this.owner = owner;
        this.previousTruncateSizeBytes = previousTruncateSizeBytes;
        this.newTruncateSizeBytes = newTruncateSizeBytes;
        this.truncateObjectSizeBytes = truncateObjectSizeBytes;
        this.truncateObjectNumbers = truncateObjectNumbers;
        this.writeObject = writeObject;
        this.buffer = buffer;
        this.writeOptions = writeOptions;
        this.quorumSize = quorumSize;
    }

    @Override
    void execute() {
        owner.executeBackupTruncateAndWrite(getBackend(), file, previousTruncateSizeBytes, newTruncateSizeBytes,
                truncateObjectSizeBytes, truncateObjectNumbers, writeObject, buffer, writeOptions,
                quorumSize, getCallback(), getContext());
    }
}

/*
 * Queued work item that keeps the arguments of a backup truncate-and-write and runs them on
 * BackupTruncateAndWriteStage when the queue executes it. The queue id and reply callback go to
 * QueuedTask. The cost is the value supplied by the submitter, and the priority is read from the
 * stage each time it is asked.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.write.WriteId;
import com.peldavik.data.storage.ObjectId;
import com.peldavik.data.storage.QueuedTask;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.List;

class BackupTruncateAndWriteTask extends QueuedTask {

    final ReusableBuffer buffer;
    final double cost;
    final BackupTruncateAndWriteStage stage;
    final ObjectId objectNumber;
    final WriteId writeId;
    final long length;
    final List writes;
    final long offset;
    final ReplicatedFile dataFileId;
    final long newLength;
    final int flags;

    BackupTruncateAndWriteTask(BackupTruncateAndWriteStage stage, String queueId, ReplyCallback cb, ReplicatedFile dataFileId,
                               long offset, long length, long oldFileSize, List writes,
                               ObjectId objectNumber, ReusableBuffer buffer,
                               WriteId writeId, int flags, double cost) {
        super(queueId, cb);
        this.stage = stage;
        this.dataFileId = dataFileId;
        this.offset = offset;
        this.length = length;
        // The constructor argument oldFileSize is stored here and passed to truncateAndWrite in
        // its newLength position.
        this.newLength = oldFileSize;
        this.writes = writes;
        this.objectNumber = objectNumber;
        this.buffer = buffer;
        this.writeId = writeId;
        this.flags = flags;
        this.cost = cost;
    }

    @Override
    public void run() {
        // getCallback returns the callback handed to QueuedTask, so the reply goes to whoever
        // queued the task.
        stage.truncateAndWrite(dataFileId, offset, length, newLength, writes, objectNumber, buffer, writeId, flags, getCallback());
    }

    @Override
    public double getCost() {
        return cost;
    }

    @Override
    public long getPriority() {
        return stage.priority;
    }

    @Override
    public String getName() {
        return "backupTruncateAndWrite";
    }
}

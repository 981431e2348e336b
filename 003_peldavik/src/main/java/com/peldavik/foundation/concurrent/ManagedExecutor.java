package com.peldavik.foundation.concurrent;

/**
 * An executor listed on the internal queues status page (see {@link ExecutorRegistry}).
 */
public interface ManagedExecutor {

    /** Busy/total workers (startOffset/sequenceNumber), stalled ones (endOffset, description). */
    RecordHolder getWorkerStatus();

    /** Queue elements (updatedAt/createdAt), a label and per-priority counts (attributes). */
    TaggedRecord getQueueStatus();
}

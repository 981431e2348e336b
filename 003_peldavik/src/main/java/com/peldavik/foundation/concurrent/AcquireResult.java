package com.peldavik.foundation.concurrent;

/** Outcome of {@link ShardBacklog#tryAcquire}. */
enum AcquireResult {
    /** The request owns the shard now. */
    ACQUIRED,
    /** The request waits in the shard's backlog. */
    BACKLOGGED,
    /** The backlog is full; nothing changed. */
    QUEUE_FULL
}

package com.peldavik.metadata.asyncreplication;

import com.peldavik.common.common.ServiceUuid;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A copy job as it is dispatched to a Copyworker, with the worker it runs on,
 * its progress and its retry counter. Copyworkers refer to their jobs by
 * copyId.
 */
class CopyJob {
    /**
     * Identifies the job on its copyworker.
     */
    public volatile String copyId;
    public final long fileId;
    /**
     * A null worker means the job is not assigned to any copyworker.
     */
    public volatile ServiceUuid worker = null;
    public volatile long lastChangeMillis;
    /**
     * Stays 0 until the first poll result is applied.
     */
    public volatile long lastPollMillis;
    public volatile long bytesCopied;
    /**
     * Atomic because requeue increments it while other threads read it for logging and display.
     */
    public AtomicLong retryCounter;
    /**
     * False for placeholders from the initial poll and during retries; CopyTask.merge sets it to
     * true.
     */
    public volatile boolean attached;

    public CopyJob(long fileId, String copyId, long retryCounter) {
        this.fileId = fileId;
        this.copyId = copyId;
        this.bytesCopied = 0;
        this.retryCounter = new AtomicLong(retryCounter);
        this.lastChangeMillis = System.currentTimeMillis();
        this.lastPollMillis = 0;
    }

    @Override
    public String toString() {
        return "CopyworkerJob\n" +
                "copyId: " + copyId + "\n" +
                "fileId: " + fileId + "\n" +
                "service: " + worker + "\n" +
                "bytesCopied: " + bytesCopied + "\n" +
                "retryCounter: " + retryCounter.get() + "\n" +
                "lastChangeTimestamp: " + lastChangeMillis + "\n" +
                "lastPollTimestamp: " + lastPollMillis;
    }

    public boolean isAssigned() {
        return worker != null;
    }
}

package com.peldavik.metadata.mirror.pull;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.replication.DeviceId;

/** Asks a mirror source for the state after a position: its checkpoint and the log entries after it. */
public class LogPullRequest {

    private final String sourceId;
    private final DeviceId target;
    private final LogSequenceNumber from;
    /** Last position to pull; null pulls all the source has. */
    private final LogSequenceNumber until;

    public LogPullRequest(String sourceId, DeviceId target, LogSequenceNumber from, LogSequenceNumber until) {
        this.sourceId = sourceId;
        this.target = target;
        this.from = from;
        this.until = until;
    }

    public String getSourceId() {
        return sourceId;
    }

    public DeviceId getTarget() {
        return target;
    }

    public LogSequenceNumber getFrom() {
        return from;
    }

    public LogSequenceNumber getUntil() {
        return until;
    }

    @Override
    public String toString() {
        return "pull from " + sourceId + " to " + target + " after " + from + (until != null ? " until " + until : "");
    }
}

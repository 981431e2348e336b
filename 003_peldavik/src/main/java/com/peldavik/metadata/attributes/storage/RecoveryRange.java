package com.peldavik.metadata.attributes.storage;

/**
 * The part of a mirrored volume's log that has to be replayed again after a restart: from the
 * first to the last log sequence number (each as epoch and sequence number).
 */
public class RecoveryRange {
    private final long fromSequenceNo;
    private final long toSequenceNo;

    public RecoveryRange(long fromSequenceNo, long toSequenceNo) {
        this.fromSequenceNo = fromSequenceNo;
        this.toSequenceNo = toSequenceNo;
    }

    public long getFromSequenceNo() {
        return fromSequenceNo;
    }

    public long getToSequenceNo() {
        return toSequenceNo;
    }

    @Override
    public String toString() {
        return "[" + fromSequenceNo + ", " + toSequenceNo + "]";
    }
}

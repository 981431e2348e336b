package com.peldavik.db.log;

import com.peldavik.proto.DBDATAMODEL$LogSequenceNumber;

/**
 * Position of a log entry: the epoch (incremented on every change of the primary) and the
 * sequence number within the epoch. The first entry of a log has (0, 1); a new epoch starts again
 * at sequence number 1. Immutable.
 */
public class LogSequenceNumber implements Comparable<LogSequenceNumber> {

    /** The position before the first entry of a log. */
    public static final LogSequenceNumber ZERO = new LogSequenceNumber(0, 0);

    /** Start position of a database that has no entries yet. */
    public static final LogSequenceNumber INITIAL = ZERO;

    /** No position known (e.g. nothing sent yet). */
    public static final LogSequenceNumber NONE = new LogSequenceNumber(-1, -1);

    /** An unset bound; log iterators treat it as unbounded. */
    public static final LogSequenceNumber UNDEFINED = NONE;

    /** Stands in for a missing reference LSN: every LSN is at or before it. */
    public static final LogSequenceNumber ONLY_IN_DIRECTORY_SERVICE =
            new LogSequenceNumber(Integer.MAX_VALUE, Long.MAX_VALUE);

    private final int epochNo;
    private final long sequenceNo;

    public LogSequenceNumber(int epochNo, long sequenceNo) {
        this.epochNo = epochNo;
        this.sequenceNo = sequenceNo;
    }

    public LogSequenceNumber(DBDATAMODEL$LogSequenceNumber lsn) {
        this(lsn.getEpochNo(), lsn.getSequenceNo());
    }

    public int getEpochNo() {
        return epochNo;
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public DBDATAMODEL$LogSequenceNumber toProto() {
        return DBDATAMODEL$LogSequenceNumber.newBuilder().setEpochNo(epochNo).setSequenceNo(sequenceNo).build();
    }

    @Override
    public int compareTo(LogSequenceNumber other) {
        int c = Integer.compare(epochNo, other.epochNo);
        return c != 0 ? c : Long.compare(sequenceNo, other.sequenceNo);
    }
    /** True iff this is the next LSN after prev within the same epoch. */
    public boolean isSuccessorOf(LogSequenceNumber prev) {
        return epochNo == prev.epochNo && sequenceNo == prev.sequenceNo + 1;
    }

    /**
     * True iff this LSN leaves no gap after ref: it is at or before ref, or directly follows it
     * (in the same epoch, or as the first LSN of the next epoch).
     */
    public boolean isAtOrBefore(LogSequenceNumber ref) {
        return compareTo(ref) <= 0 || isSuccessorOf(ref)
                || (epochNo == ref.epochNo + 1 && sequenceNo == 1);
    }

    public boolean isAtOrAfter(LogSequenceNumber ref) {
        return compareTo(ref) >= 0;
    }

    /** The LSN that directly follows this one in the same epoch. */
    public LogSequenceNumber next() {
        return new LogSequenceNumber(epochNo, sequenceNo + 1);
    }

    /** Parses the form written by {@link #toString()}. */
    public static LogSequenceNumber parse(String s) {
        int dot = s.indexOf(':');
        return new LogSequenceNumber(Integer.parseInt(s.substring(0, dot)), Long.parseLong(s.substring(dot + 1)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LogSequenceNumber && ((LogSequenceNumber) o).epochNo == epochNo
                && ((LogSequenceNumber) o).sequenceNo == sequenceNo;
    }

    @Override
    public int hashCode() {
        return 31 * epochNo + Long.hashCode(sequenceNo);
    }

    @Override
    public String toString() {
        return epochNo + ":" + sequenceNo;
    }
}

package com.peldavik.db.log.entry;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DBDATAMODEL$EpochChangeLogRecord;
import com.peldavik.proto.DBDATAMODEL$EpochChangeLogRecord$Builder;
import com.peldavik.proto.DBDATAMODEL$LogEntry;

/**
 * First entry of a new epoch, written by a replica that became primary. It records the last LSN
 * of the previous epoch. Its record is field 5.
 */
public class EpochChangeLogEntry extends LogEntry {
    private final LogSequenceNumber lastLsnFromPreviousEpoch;
    private final Long timestampMs;

    public EpochChangeLogEntry(String name, long primaryDeviceId, LogSequenceNumber lastLsnFromPreviousEpoch,
            long timestampMs) {
        super(name, primaryDeviceId);
        this.lastLsnFromPreviousEpoch = lastLsnFromPreviousEpoch;
        this.timestampMs = timestampMs;
    }

    protected EpochChangeLogEntry(DBDATAMODEL$LogEntry e) {
        super(e);
        DBDATAMODEL$EpochChangeLogRecord record = e.getEpochChangeRecord();
        this.lastLsnFromPreviousEpoch = new LogSequenceNumber(record.getLastLsnFromPreviousEpoch());
        this.timestampMs = record.hasTimestampMs() ? record.getTimestampMs() : null;
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.EPOCH_CHANGE;
    }

    public LogSequenceNumber getLastLsnFromPreviousEpoch() {
        return lastLsnFromPreviousEpoch;
    }

    /** The time the epoch started, or null if the entry does not carry it. */
    public Long getTimestampMs() {
        return timestampMs;
    }

    @Override
    public boolean requiresSync() {
        return true;
    }

    @Override
    protected void writeFields() {
        DBDATAMODEL$EpochChangeLogRecord$Builder record = DBDATAMODEL$EpochChangeLogRecord.newBuilder()
                .setLastLsnFromPreviousEpoch(lastLsnFromPreviousEpoch.toProto());
        if (timestampMs != null) {
            record.setTimestampMs(timestampMs);
        }
        if (hasPrimaryDeviceId()) {
            record.setPrimaryDeviceId(getPrimaryDeviceId());
        }
        messageBuilder.addField(5, record.build());
    }
}

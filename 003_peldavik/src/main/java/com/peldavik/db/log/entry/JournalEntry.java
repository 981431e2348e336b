/*
 * Records one update of a database as a log entry: the records written, and whether the update
 * triggers a checkpoint. The writing constructor takes the records directly. The reading one
 * decodes them from the update record, and writeFields encodes them back under field 2. The static
 * fromProto and toProto convert between record messages and DbRecordEntry objects and are shared
 * with the creation entry. The state field is set separately through setState after construction.
 */
package com.peldavik.db.log.entry;

import com.google.protobuf.ByteString;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.database.DatabaseState;
import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.proto.DBDATAMODEL$Record;
import com.peldavik.proto.DBDATAMODEL$Record$Builder;
import com.peldavik.proto.DBDATAMODEL$UpdateLogRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * An update of a database: the records one transaction wrote. Its record is field 2.
 */
public class JournalEntry extends LogEntry {
    private final String databaseName;
    private final List<DbRecordEntry> records;
    private final boolean checkpointTriggered;
    /** Database state to checkpoint with this entry; only set on the writing side. */
    private DatabaseState state;

    public JournalEntry(String databaseName, long primaryDeviceId, List<DbRecordEntry> records,
            boolean checkpointTriggered) {
        super(databaseName, primaryDeviceId);
        this.databaseName = databaseName;
        this.records = records;
        this.checkpointTriggered = checkpointTriggered;
    }

    protected JournalEntry(DBDATAMODEL$LogEntry e) {
        super(e);
        DBDATAMODEL$UpdateLogRecord record = e.getUpdateRecord();
        this.databaseName = record.getDatabaseName();
        // The base class's name field is set to the database name as well, so both hold the same
        // value on the reading side.
        this.name = databaseName;
        this.records = fromProto(record.getRecordsList());
        this.checkpointTriggered = record.getCheckpointTriggered();
    }

    /**
     * Keeps the list order and copies key and value bytes out of the messages. A record with no
     * value field becomes an entry whose value is null. toProto maps a null value back to an
     * absent field, so the two round-trip.
     */
    static List<DbRecordEntry> fromProto(List<DBDATAMODEL$Record> list) {
        List<DbRecordEntry> result = new ArrayList<>(list.size());
        for (DBDATAMODEL$Record r : list) {
            result.add(new DbRecordEntry(r.getIndexId(), r.getKey().toByteArray(),
                    r.hasValue() ? r.getValue().toByteArray() : null, r.getAnnotationsList()));
        }
        return result;
    }

    /**
     * Each key and value is copied into a ByteString, so later changes to the entry arrays do not
     * affect the built messages.
     */
    static List<DBDATAMODEL$Record> toProto(List<DbRecordEntry> list) {
        List<DBDATAMODEL$Record> result = new ArrayList<>(list.size());
        for (DbRecordEntry r : list) {
            DBDATAMODEL$Record$Builder b = DBDATAMODEL$Record.newBuilder()
                    .setIndexId(r.getIndexId()).setKey(ByteString.copyFrom(r.getKey()))
                    .addAllAnnotations(r.getAnnotations());
            if (r.getValue() != null) {
                b.setValue(ByteString.copyFrom(r.getValue()));
            }
            result.add(b.build());
        }
        return result;
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.UPDATE;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public UpdateBatch getBatch() {
        return new UpdateBatch(records);
    }
    public boolean isCheckpointTriggered() {
        return checkpointTriggered;
    }

    public DatabaseState getState() {
        return state;
    }

    public void setState(DatabaseState state) {
        this.state = state;
    }

    /**
     * True only when the base class's lsn has been set and a database name is present.
     */
    public boolean isValid() {
        return lsn != null && databaseName != null;
    }

    /**
     * Only entries that trigger a checkpoint ask for a sync; plain updates do not.
     */
    @Override
    public boolean requiresSync() {
        return checkpointTriggered;
    }

    @Override
    public String describe() {
        // For example, an entry with 3 records that triggers a checkpoint appends "/3
        // records/checkpoint" to the base description.
        return super.describe() + "/" + records.size() + " records" + (checkpointTriggered ? "/checkpoint" : "");
    }

    @Override
    protected void writeFields() {
        messageBuilder.addField(2, DBDATAMODEL$UpdateLogRecord.newBuilder()
                .setDatabaseName(databaseName)
                .addAllRecords(toProto(records))
                .setCheckpointTriggered(checkpointTriggered)
                .build());
    }
}

/*
 * Carries the creation of a database as a log entry. One constructor builds it for writing from
 * the new database's name, replica set, comparators and initial records. The other rebuilds it
 * from a decoded log entry. writeFields encodes the same data as a creation record under field 3,
 * and getBatch wraps the stored records in an UpdateBatch for applying. Every instance asks for a
 * sync.
 */
package com.peldavik.db.log.entry;

import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.proto.DBDATAMODEL$DbCreationLogRecord;
import com.peldavik.proto.DBDATAMODEL$DbCreationLogRecord$Builder;
import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicaSet;

import java.util.List;

/**
 * Creation of a database with its replica set, index comparators and initial records. Its record
 * is field 3.
 */
public class CreateDatabaseLogEntry extends LogEntry {
    private final ReplicaSet replicaSet;
    private final List<DbRecordEntry> records;
    private final List<String> comparators;

    /**
     * The lists are stored as passed, not copied. replicaSet may be null; writeFields then leaves
     * it out of the record.
     */
    public CreateDatabaseLogEntry(String name, long primaryDeviceId, ReplicaSet replicaSet,
            List<String> comparators, List<DbRecordEntry> records) {
        super(name, primaryDeviceId);
        this.replicaSet = replicaSet;
        this.comparators = comparators;
        this.records = records;
    }

    protected CreateDatabaseLogEntry(DBDATAMODEL$LogEntry e, ReplicaRequestFactory requestFactory) {
        super(e);
        DBDATAMODEL$DbCreationLogRecord record = e.getDbCreationRecord();
        // The name comes from the creation record and is assigned after super(e) has run.
        this.name = record.getDatabaseName();
        // A record without a replica set yields null, the same case writeFields produces when it
        // omits a null set.
        this.replicaSet = record.hasReplicaSet() ? new ReplicaSet(record.getReplicaSet(), requestFactory) : null;
        this.comparators = record.getComparatorList();
        // Reuses JournalEntry's decoding, so creation and update records convert records the same
        // way.
        this.records = JournalEntry.fromProto(record.getRecordsList());
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.DB_CREATE;
    }

    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    public List<String> getComparators() {
        return comparators;
    }

    public UpdateBatch getBatch() {
        return new UpdateBatch(records);
    }

    @Override
    public boolean requiresSync() {
        return true;
    }

    @Override
    protected void writeFields() {
        DBDATAMODEL$DbCreationLogRecord$Builder record = DBDATAMODEL$DbCreationLogRecord.newBuilder()
                .setDatabaseName(name)
                .addAllComparator(comparators)
                .addAllRecords(JournalEntry.toProto(records));
        if (replicaSet != null) {
            record.setReplicaSet(replicaSet.toProto());
        }
        messageBuilder.addField(3, record.build());
    }
}

/*
 * Marks the deletion of a database in its log. The entry carries only the name, written under
 * field 4 and read back from the deletion record, and it always asks for a sync.
 */
package com.peldavik.db.log.entry;

import com.peldavik.proto.DBDATAMODEL$DbDeletionLogRecord;
import com.peldavik.proto.DBDATAMODEL$LogEntry;

/** Deletion of a database; the last entry of its log. Its record is field 4. */
public class DeleteDatabaseLogEntry extends LogEntry {

    public DeleteDatabaseLogEntry(String name, long primaryDeviceId) {
        super(name, primaryDeviceId);
    }

    protected DeleteDatabaseLogEntry(DBDATAMODEL$LogEntry e) {
        super(e);
        // The database name is taken from the deletion record after super(e) has run.
        this.name = e.getDbDeletionRecord().getDatabaseName();
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.DB_DELETE;
    }

    @Override
    public boolean requiresSync() {
        return true;
    }

    @Override
    protected void writeFields() {
        messageBuilder.addField(4, DBDATAMODEL$DbDeletionLogRecord.newBuilder().setDatabaseName(name).build());
    }
}

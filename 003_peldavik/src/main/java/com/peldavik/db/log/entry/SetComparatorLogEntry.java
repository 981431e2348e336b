/*
 * Records that one index of a database uses a named key comparator. The entry holds the index id
 * and the comparator name, written under field 6 and read back from the set-comparator record.
 */
package com.peldavik.db.log.entry;

import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.proto.DBDATAMODEL$SetComparatorLogRecord;

/** Sets the key comparator of one index of a database. Its record is field 6. */
public class SetComparatorLogEntry extends LogEntry {
    private final int indexId;
    private final String comparator;

    public SetComparatorLogEntry(String name, long primaryDeviceId, int indexId, String comparator) {
        super(name, primaryDeviceId);
        this.indexId = indexId;
        this.comparator = comparator;
    }

    /**
     * Only the index id and comparator come from the record. The name stays as the base
     * constructor set it.
     */
    protected SetComparatorLogEntry(DBDATAMODEL$LogEntry e) {
        super(e);
        DBDATAMODEL$SetComparatorLogRecord record = e.getSetComparatorLogRecord();
        this.indexId = record.getIndexId();
        this.comparator = record.getComparator();
    }

    @Override
    public LogEntryType getType() {
        return LogEntryType.SET_COMPARATOR;
    }

    public int getIndexId() {
        return indexId;
    }

    public String getComparator() {
        return comparator;
    }

    @Override
    protected void writeFields() {
        messageBuilder.addField(6, DBDATAMODEL$SetComparatorLogRecord.newBuilder()
                .setIndexId(indexId).setComparator(comparator).build());
    }
}

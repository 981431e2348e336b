package com.peldavik.db.log.entry;

import com.peldavik.db.core.DbRecordEntry;

import java.util.List;

/** The records of an update or database creation entry, in the order they were written. */
public class UpdateBatch {
    private final List<DbRecordEntry> records;

    public UpdateBatch(List<DbRecordEntry> records) {
        this.records = records;
    }

    public List<DbRecordEntry> getRecords() {
        return records;
    }

    /** Same records, as index fields. */
    public List<DbRecordEntry> getFields() {
        return records;
    }
}

package com.peldavik.registry.database.store;

import com.google.protobuf.ByteString;
import com.peldavik.registry.database.records.RecordSchema;
import com.peldavik.registry.database.records.WriteBatch;

/**
 * Collects records into one write batch under the given schema; nothing reaches the store until
 * flush is called.
 */
public class BatchWriter {
    private final RecordDatabase recordStore;
    private final WriteBatch batch;

    public BatchWriter(RecordDatabase recordStore, RecordSchema recordSchema) {
        this.recordStore = recordStore;
        this.batch = new WriteBatch();
        batch.setSchema(recordSchema);
    }

    public void addRecord(ByteString keyBytes, ByteString record) {
        // Each record is added together with its decoded form, decoded from the record bytes read
        // as UTF-8.
        batch.add(keyBytes, record, recordStore.decode(record.toStringUtf8()));
    }

    public void flush() { recordStore.write(batch); }
}

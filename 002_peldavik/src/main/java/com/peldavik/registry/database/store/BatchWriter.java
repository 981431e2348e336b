/*
 * Collects record key/value pairs into a single QuotaPoolBatch tied to a view, then writes the
 * whole batch to the QuotaPoolDatabase in one call. Callers add records first and call flush
 * afterwards, because nothing reaches the database before flush.
 */
package com.peldavik.registry.database.store;

import com.google.protobuf.ByteString;
import com.peldavik.registry.database.cache.QuotaPoolBatch;
import com.peldavik.registry.database.cache.QuotaPoolView;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;

public class BatchWriter {
    private final QuotaPoolDatabase recordStore;
    private final QuotaPoolBatch batch;

    public BatchWriter(QuotaPoolDatabase recordStore, QuotaPoolView recordSchema) {
        this.recordStore = recordStore;
        this.batch = new QuotaPoolBatch();
        batch.setView(recordSchema);
    }

    public void addRecord(ByteString keyBytes, ByteString record) {
        batch.put(keyBytes, record, recordStore.resolve(record.toStringUtf8()));
    }

    public void flush() { recordStore.write(batch); }
}

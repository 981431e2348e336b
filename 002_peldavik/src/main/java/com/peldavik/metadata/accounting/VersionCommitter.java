package com.peldavik.metadata.accounting;

import com.peldavik.db.core.IndexField;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.transaction.EntryProducer;
import com.peldavik.metadata.store.MetadataStore2;

import java.util.Collection;
import java.util.Collections;

/**
 * An {@link EntryProducer} that updates the store's metadata id and
 * returns an entry that persists it in the volume metadata db.
 * @see MetadataStore2#updateMetadataId(long)
 */
public class VersionCommitter implements EntryProducer {

    final private MetadataStore2 store;
    final private long metadataId;

    public VersionCommitter(MetadataStore2 store,
            long metadataId) {
        this.store = store;
        this.metadataId = metadataId;
    }

    /**
     * <p>The lsn is not used; the method is called for its side effect.</p>
     */
    @Override
    public Collection createEntries(LogSequenceNumber lsn) {
        // Update the in memory metadata id
        store.updateMetadataId(metadataId);

        // Persist the metadata id in the database
        IndexField core = new IndexField(
                0,
                MetadataStore2.encodeMetadataId(metadataId), null);
        // A single field 0 holding the encoded id. The in-memory id is updated before this entry
        // is handed back for writing.
        return Collections.singletonList(core);
    }
}

package com.peldavik.metadata.update;

import com.peldavik.db.core.IndexField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Changes of index entries of a volume database, applied together as one transaction. */
public class UpdateRequest {

    private final List<IndexField> fields = new ArrayList<>();

    /** Puts the value under the key of the index (a null value deletes the entry). */
    public UpdateRequest put(int indexId, byte[] key, byte[] value) {
        fields.add(new IndexField(indexId, key, value));
        return this;
    }

    public UpdateRequest delete(int indexId, byte[] key) {
        return put(indexId, key, null);
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    /** The changes as the database applies them. */
    public Collection<IndexField> toTransaction() {
        return fields;
    }
}

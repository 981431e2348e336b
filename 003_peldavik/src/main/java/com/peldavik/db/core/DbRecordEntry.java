package com.peldavik.db.core;

import com.peldavik.proto.DBDATAMODEL$Record$RecordAnnotation;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A record of a database log entry or of an initial database layout: a write of one key of one
 * index, with the annotations (e.g. accounting deltas) the writer attached to it.
 */
public class DbRecordEntry extends IndexField {
    private final List<DBDATAMODEL$Record$RecordAnnotation> annotations;

    public DbRecordEntry(int indexId, byte[] key, byte[] value) {
        this(indexId, key, value, Collections.emptyList());
    }

    public DbRecordEntry(int indexId, byte[] key, byte[] value,
            Collection<DBDATAMODEL$Record$RecordAnnotation> annotations) {
        super(indexId, key, value);
        this.annotations = List.copyOf(annotations);
    }

    public List<DBDATAMODEL$Record$RecordAnnotation> getAnnotations() {
        return annotations;
    }
}

package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.task.throttle.KeyedItem;

/**
 * One entry of a directory listing: the file's metadata record under its parent and name. Keyed
 * by the entry's directory tree key.
 */
public class DirEntry implements KeyedItem {
    private final FileMetadataRecord record;
    private final long parentId;
    private final ByteString name;

    /** The entry of the record's (first) link. */
    public DirEntry(FileMetadataRecord record) {
        this(record, record.getParentId(), record.getFileName());
    }

    public DirEntry(FileMetadataRecord record, long parentId, ByteString name) {
        this.record = record;
        this.parentId = parentId;
        this.name = name;
    }

    public FileMetadataRecord getRecord() {
        return record;
    }

    public long getParentId() {
        return parentId;
    }

    public ByteString getName() {
        return name;
    }

    @Override
    public Comparable getKey() {
        return com.google.common.io.BaseEncoding.base16().encode(IndexKeys.directoryTreeKey(parentId, name));
    }
}

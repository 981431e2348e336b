package com.peldavik.storage.database;

import com.google.protobuf.Message;
import com.peldavik.store.table.DirectoryTreeIterator;

/** The part of a database transaction the custom indexes of a volume use to load and save. */
public interface DatabaseTransaction {
    /** The committed rows of the index whose keys start with prefix. */
    DirectoryTreeIterator iterate(int indexId, byte[] prefix, Message defaultInstance);

    /** Writes the value (null deletes the key) on commit. */
    void put(int indexId, byte[] key, byte[] value);
}

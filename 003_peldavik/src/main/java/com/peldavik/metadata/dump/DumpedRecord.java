package com.peldavik.metadata.dump;

import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;

/** A decoded record of a metadata index: its key, its value as text and its file's POSIX attributes. */
class DumpedRecord {

    final int indexType;
    final LogKey key;
    /** The value as text; null for a deletion. */
    final String value;
    /** The POSIX attributes of the file the record holds metadata of, else null. */
    final MRCDATAMODEL$PosixAttributes posixAttributes;

    DumpedRecord(int indexType, LogKey key, String value, MRCDATAMODEL$PosixAttributes posixAttributes) {
        this.indexType = indexType;
        this.key = key;
        this.value = value;
        this.posixAttributes = posixAttributes;
    }

    @Override
    public String toString() {
        return "[" + indexType + "] " + key + " -> " + (value == null ? "<deleted>" : value);
    }
}

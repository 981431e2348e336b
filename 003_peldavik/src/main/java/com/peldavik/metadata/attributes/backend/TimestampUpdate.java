/*
 * Rewrites one set of timestamps in a file's stored metadata. toRecord reads the entry at the
 * location through the transaction and uses the index id to decide whether it is a file id entry
 * or a directory tree entry. It changes the POSIX times on a copy and encodes that copy as a new
 * record under the same key. applyTo adds the record to the same transaction. Nothing is written
 * when the entry is missing or holds no metadata.
 */
package com.peldavik.metadata.attributes.backend;

import com.peldavik.database.transaction.IndexLocation;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes;
import com.peldavik.proto.MRCDATAMODEL$PosixAttributes$Builder;

/**
 * Sets atime, or ctime and mtime, of the file metadata stored at an index location. The change
 * is made on the entry as the transaction sees it.
 */
public class TimestampUpdate {
    private final DatabaseAccessor backend;
    private final IndexLocation location;
    private final TimestampField field;
    private final long timeS;

    public TimestampUpdate(DatabaseAccessor backend, IndexLocation location, TimestampField field, long timeS) {
        this.backend = backend;
        this.location = location;
        this.field = field;
        this.timeS = timeS;
    }

    /**
     * Protobuf messages are immutable, so the change is built on copies. ATIME sets only atime;
     * the other field value sets both ctime and mtime to the same seconds.
     */
    private MRCDATAMODEL$FileMetadata update(MRCDATAMODEL$FileMetadata metadata) {
        MRCDATAMODEL$PosixAttributes$Builder posix = metadata.getPosixAttrs().toBuilder();
        if (field == TimestampField.ATIME) {
            posix.setAtime(timeS);
        } else {
            posix.setCtime(timeS).setMtime(timeS);
        }
        return metadata.toBuilder().setPosixAttrs(posix).build();
    }

    /** The record that writes the updated entry, or null if the entry no longer holds metadata. */
    public DbRecordEntry toRecord(ReadTransaction tx) {
        int index = location.getIndexId();
        // Any index other than the file id index is read as a directory tree entry.
        if (index == backend.getFileIdIndexId()) {
            MRCDATAMODEL$FileIdIndexEntry e = tx.readMessage(index, null, location.getKey(),
                    MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
            // The new record keeps the key and every other field of the entry; only the metadata
            // part is replaced.
            return e == null || !e.hasMetadata() ? null : new DbRecordEntry(index, location.getKey(),
                    e.toBuilder().setMetadata(update(e.getMetadata())).build().toByteArray());
        }
        MRCDATAMODEL$DirectoryTreeIndexEntry e = tx.readMessage(index, null, location.getKey(),
                MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
        return e == null || !e.hasMetadata() ? null : new DbRecordEntry(index, location.getKey(),
                e.toBuilder().setMetadata(update(e.getMetadata())).build().toByteArray());
    }

    /** Adds the update to the transaction. */
    public void applyTo(ReadTransaction tx) {
        DbRecordEntry record = toRecord(tx);
        // A null record means there was nothing to update, so the transaction is left as it was.
        if (record != null) {
            tx.addRecord(record);
        }
    }
}

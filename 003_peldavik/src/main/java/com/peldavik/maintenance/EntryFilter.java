/*
 * Adapts a participant that reads snapshot-only index entries to the FileIdRouter contract. Each
 * router method forwards to its own counterpart: accepts to accept, dispatch to
 * readSnapshotEntries, describe to getStatus.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * A scan participant for index entries that exist only in snapshots.
 */
public interface EntryFilter extends FileIdRouter {
    boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry entry);

    void readSnapshotEntries(ScannedFile entry, ResultHandler result);

    String getStatus(boolean verbose);

    /**
     * Implementers supply accept, readSnapshotEntries and getStatus; close still has no default
     * here.
     */
    @Override
    default boolean accepts(long fileId, MRCDATAMODEL$FileIdIndexEntry entry) {
        return accept(fileId, entry);
    }

    @Override
    default void dispatch(ScannedFile file, ResultHandler result) {
        readSnapshotEntries(file, result);
    }

    @Override
    default String describe(boolean verbose) {
        return getStatus(verbose);
    }
}

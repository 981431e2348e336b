package com.peldavik.db.database;

import com.peldavik.db.core.EntryFilter;
import com.peldavik.db.core.IndexField;
import com.peldavik.db.index.block.IndexEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;

import java.util.Collection;
import java.util.List;

/**
 * A replicated key/value database with a log and checkpoints: the view the checkpointer and the
 * volume accounting have of it.
 */
public interface Database extends DatabaseHandle {
    @Override
    String getName();

    /** Names the database in the checkpoint log. */
    String getIdentifier();

    /** LSN of the last entry applied to the database. */
    LogSequenceNumber getLatestLsn();

    /** A consistent copy of the current content, for a checkpoint. */
    DatabaseState getDatabaseState();

    DatabaseStructure getStructure();

    List<DatabaseListener> getListeners();

    /** Periodic housekeeping: checkpoints the database when its log has grown large enough. */
    void refresh();

    /** The current replica set, or null if unknown; mutable asks for the latest version. */
    ReplicaSet getReplicaSet(boolean mutable) throws ErrorResponseException;

    boolean isReady() throws ErrorResponseException;

    void start() throws ErrorResponseException;

    void stop() throws ErrorResponseException;

    /** Gives up the primary role, so that another replica can take it. */
    void forceLeaseReturn(boolean force);

    /** The entry at the given position of index 0, in key order, or null. */
    IndexEntry getEntry(int entryIndex);

    /** Visits the records of the update entries logged after last, until the filter ends it. */
    void scan(LogSequenceNumber last, EntryFilter filter) throws ErrorResponseException;

    /**
     * Creates or updates the named entry of index 0. A non-negative expected version must match the
     * entry's current version (0: absent). The callback gets the new version.
     */
    void putEntry(String name, boolean sync, long expectedVersion, Callback callback);

    /** Removes the named entry if its version matches; the callback gets the removed version. */
    void removeEntry(String name, boolean sync, long expectedVersion, Callback callback);

    /** The callback gets the named entry's version, or null if it does not exist. */
    void lookupEntry(String name, Callback callback);

    /** Removes the named entry whatever its version. */
    void deleteEntry(String name, Callback callback);

    /** Writes the fields in one transaction. */
    void apply(Collection<? extends IndexField> fields);
}

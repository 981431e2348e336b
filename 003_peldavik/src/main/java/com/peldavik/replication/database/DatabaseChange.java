package com.peldavik.replication.database;

import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.db.replication.ReplicaSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The replicated databases of one device, as the volume manager creates, finds and purges them. */
public interface DatabaseChange {
    long getDeviceId();

    /** False until the device's databases have been opened. */
    boolean isInitialized();

    Map<String, Volume> getDatabases() throws ErrorResponseException;

    Collection<String> getDatabaseNames();

    /** The named database, or null if the device does not hold it. */
    Volume getVolume(String name);

    /** Same as {@link #getVolume}. */
    Volume getDatabase(String name);

    /** Same as {@link #getVolume}. */
    Volume findDatabase(String name);

    /**
     * Creates a database with the replica set, the key comparators of its indexes (index i gets
     * comparators.get(i)) and the initial records.
     */
    Volume createDatabase(String name, ReplicaSet replicaSet, List<String> comparators,
            DbRecordEntry[] initialRecords) throws ErrorResponseException;

    /** Removes the database and its files; false if the device does not hold it. */
    boolean purgeDatabase(String name) throws ErrorResponseException;
}

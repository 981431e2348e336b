/*
 * Wraps the Database of one volume, named by volumeId, and passes lookups, puts, removes, scans,
 * transactions and lifecycle calls through to it. The database is supplied after construction
 * through setDatabase. startDatabase, stopDatabase and isReady fail with an ErrorResponseException
 * while it is unset, while the other methods assume it is set. scan wraps a ReplicaEntryListener
 * in a ReplicaCallback bounded by an LSN before handing it to the database.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.db.database.Database;
import com.peldavik.db.core.EntryFilter;
import com.peldavik.db.index.block.IndexEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSetHandle;
import com.peldavik.metadata.update.UpdateRequest;
import com.peldavik.proto.RPC$ErrorType;

import lombok.SneakyThrows;

/**
 * Access to a volume's database.
 */
public class VolumeDatabase {
    private final String volumeId;
    /**
     * Null until setDatabase; it may only be set again to the same instance, which the assertion
     * checks when assertions are enabled.
     */
    private Database database;

    public VolumeDatabase(String volumeId) {
        this.volumeId = volumeId;
    }

    public void setDatabase(Database database) {
        assert this.database == null || this.database == database
                : "Database already set.";

        this.database = database;
    }
    /** Forces the database to return its lease. */
    public void returnLease() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Forcing database %s to return its lease.", database.getName());
        database.forceLeaseReturn(true);
    }

    /** Returns the entry at the index position of the volume's database. */
    public IndexEntry getEntry(int entryIndex) {
        return database.getEntry(entryIndex);
    }

    public void putById(long fileId, long expectedFileVersion,
            Callback callback) {
        // Expected versions below -1 are rejected by the assertion. The file id is passed as its
        // decimal string, so 42 becomes "42".
        assert expectedFileVersion >= -1 : "Invalid expected version: " + expectedFileVersion;
        database.putEntry(Long.toString(fileId), false, expectedFileVersion, callback);
    }

    public void removeById(long fileId, long expectedFileVersion,
            Callback callback) {
        assert expectedFileVersion >= -1 : "Invalid expected version: " + expectedFileVersion;
        database.removeEntry(Long.toString(fileId), false, expectedFileVersion, callback);
    }

    /** Current replica set of the volume; fails if it is unknown on this service. */
    public ReplicaSetHandle getReplicaSet(boolean mutable) throws ErrorResponseException {
        ReplicaSet replicaSet = database.getReplicaSet(mutable);
        // A null replica set means this service does not currently know the volume's replicas,
        // which is reported as REPLICA_SET_OUTDATED.
        if (replicaSet == null) {
            throw new ErrorResponseException(RPC$ErrorType.REPLICA_SET_OUTDATED,
                    "Replica set of volume %s on this service currently unknown",
                    volumeId);
        }
        return new ReplicaSetHandle(replicaSet);
    }

   /**
     * Starts the database; fails if it has not been set.
     */
    @SneakyThrows
    public void startDatabase() {
        // SneakyThrows lets the checked ErrorResponseException escape although no throws clause is
        // declared.
        if (database == null) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Database for volume \"%s\" not yet initialized", volumeId);
        }
        database.start();
    }

    /**
     * Stops the database; fails if it has not been set.
     */
    public void stopDatabase() throws ErrorResponseException {
        if (database == null) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Database for volume \"%s\" not yet initialized", volumeId);
        }
        database.stop();
    }

    /**
     * Lookup of an entry by name.
     */
    public void lookupByName(String fileName, Callback callback) {
        database.lookupEntry(fileName, callback);
    }

    /**
     * Delete of an entry by name.
     */
    public void removeByName(String fileName, Callback callback) {
        database.deleteEntry(fileName, callback);
    }

    /**
     * @return whether the database is ready.
     */
    public boolean isReady() throws ErrorResponseException {
        if (database == null) {
            // An unset database is reported here as RETRY, whereas start and stop report it as
            // INTERNAL_SERVER_ERROR.
            throw new ErrorResponseException(RPC$ErrorType.RETRY,
                    "Database not yet initialized.");
        }
        return database.isReady();
    }

    /**
     * last is handed to the database as the scan position, and lsn becomes the upper bound that
     * ReplicaCallback checks for each entry.
     */
    public void scan(LogSequenceNumber last, LogSequenceNumber lsn, ReplicaEntryListener callback)
            throws ErrorResponseException {
        EntryFilter replicaCallback = new ReplicaCallback(this, lsn, callback);
        runScan(last, replicaCallback);
    }

    private void runScan(LogSequenceNumber last, EntryFilter callback)
            throws ErrorResponseException {
        assert database != null : "Database has not been set: " + volumeId;

        database.scan(last, callback);
    }

    public void applyTransaction(UpdateRequest update) {
        assert database != null : "Database has not been set: " + volumeId;

        // The request is turned into a transaction here and handed to the database in a single
        // call.
        database.apply(update.toTransaction());
    }
}

/*
 * Holds one volume's database handle and the objects that reach it. The constructor builds a
 * DatabaseAccessor and a BackendManager over this store. The database is then attached to the
 * accessor either by initialize, which looks up an existing database by volume name, or by
 * initializeVolume, which creates it. Until one of them succeeds the accessor holds no database,
 * and closeAll only closes one if present. The store also serves as the AccountingStore that the
 * BackendManager hands out.
 */
package com.peldavik.metadata.attributes.backend;

import com.google.protobuf.ByteString;
import com.peldavik.database.store.AccountingStore;
import com.peldavik.database.transaction.IndexSpecList;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.attributes.VolumeLayout;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.replication.database.DatabaseChange;
import com.peldavik.replication.database.Volume;

import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The database of one volume on one metadata device: it is created, or found among the device's
 * databases, under the volume's uuid.
 */
public class VolumeStore implements AccountingStore {
    private final DatabaseChange databases;
    private final File storage;
    private final ByteString tenantDomain;
    private final ByteString volumeName;
    private final DatabaseAccessor accessor;
    private final BackendManager manager;

    public VolumeStore(DatabaseChange databases, File storage, ByteString tenantDomain, ByteString volumeName) {
        this.databases = databases;
        this.storage = storage;
        this.tenantDomain = tenantDomain;
        this.volumeName = volumeName;
        // The volume name is passed for both accessor arguments.
        this.accessor = new DatabaseAccessor(volumeName, volumeName);
        // BackendManager only keeps this store and asks the accessor for the database on each
        // call. It can therefore be built before a database is attached, and until then its calls
        // fail with RETRY.
        this.manager = new BackendManager(this);
    }

    public ByteString getVolumeName() {
        return volumeName;
    }

    public ByteString getTenantDomain() {
        return tenantDomain;
    }

    public File getStorage() {
        return storage;
    }

    public DatabaseAccessor getDatabaseAccessor() {
        return accessor;
    }

    public BackendManager getBackendManager() {
        return manager;
    }

    /** Closes the volume's database; the store cannot be used afterwards. */
    public void closeAll() {
        Volume database = accessor.getDatabase();
        // There is nothing to close when neither initialize nor initializeVolume has attached a
        // database.
        if (database != null) {
            database.close();
        }
    }

    /** Attaches the volume's existing database. */
    public void initialize() throws ErrorResponseException {
        Volume database = databases.getVolume(volumeName.toStringUtf8());
        // A missing database is reported as ENTITY_NOT_FOUND and leaves the accessor as it was.
        if (database == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "no database for volume %s",
                    volumeName.toStringUtf8());
        }
        accessor.setDatabase(database);
    }

    /**
     * Creates the volume's database, replicated on the given metadata devices, with the records
     * collected in the spec list as its initial content.
     */
    @SneakyThrows
    public void initializeVolume(IndexSpecList specs, Collection deviceIds) {
        List<DeviceId> members = new ArrayList<>();
        // Each id may be any Number and becomes a metadata device id. A non-Number element throws
        // ClassCastException.
        for (Object id : deviceIds) {
            members.add(new DeviceId(((Number) id).longValue(), DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE));
        }
        // The database gets the layout's index configuration, one unsigned key order per index,
        // and the spec list's records as its initial content. @SneakyThrows lets checked
        // exceptions from createDatabase pass without being declared.
        Volume database = databases.createDatabase(volumeName.toStringUtf8(), new ReplicaSet(members, 1),
                VolumeLayout.getIndexConfiguration(), specs.getEntries().toArray(new DbRecordEntry[0]));
        // The accessor is set only after creation returns, so a failed create leaves no database
        // attached.
        accessor.setDatabase(database);
    }
}

/*
 * Checks resetTombstones on a VolumeStore whose update listener records each volume uuid it is
 * called with. Two volumes are committed first: "gone", marked deleted, and "live", not deleted.
 * The record is then cleared. A reset without remove is expected to rewrite only the tombstone,
 * and a reset with remove to drop it while the live volume stays.
 */
package com.peldavik.registry.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.DIRVOLUMES$ResetTombstonesRequest;
import com.peldavik.registry.database.DatabaseConfig;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.definition.RegistryDatabaseDefinition;
import com.peldavik.rpc.RpcResult;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The volume service on an in-memory registry database. */
class VolumeServiceImplTest {

    @Test
    void resetTombstonesCommitsItsWrites() throws Exception {
        RegistryDatabaseDefinition db = new RegistryDatabaseDefinition(new DatabaseConfig((File) null, null), null);
        List<String> updated = new ArrayList<>();
        VolumeStore volumes = new VolumeStore(db.getTable(DIRDATAMODEL$TableHandle.VOLUME_REGISTRY),
                db.getIndex(DIRDATAMODEL$TableHandle.VOLUME_NAME_INDEX),
                db.getIndex(DIRDATAMODEL$TableHandle.BUCKET_NAME_INDEX),
                db.getIndex(DIRDATAMODEL$TableHandle.DEFAULT_BUCKET_TENANT_ID_INDEX),
                null, (table, uuid) -> updated.add(uuid));
        // Both volumes are written in one transaction and committed before the service is built,
        // so the service sees them as existing state.
        try (DatabaseTransaction txn = volumes.beginTransaction()) {
            volumes.updateVolume("gone", DIRDATAMODEL$FilesystemVolume.newBuilder().setUuid("gone")
                    .setName("old").setTenantId("t").setDeleted(true).build(), txn);
            volumes.updateVolume("live", DIRDATAMODEL$FilesystemVolume.newBuilder().setUuid("live")
                    .setName("new").setTenantId("t").build(), txn);
            txn.commit();
        }
        // Cleared so that only writes made by resetTombstones are counted below.
        updated.clear();
        VolumeServiceImpl service = new VolumeServiceImpl(null, volumes, null, null, null, null, null,
                new MetricSource(), null, null, null, null, null, null, new RpcAccessControl(), null);

        // Without remove, each tombstone is written back, so its listeners hear of it again.
        RpcResult keep = RpcAccessControl.superUserSession();
        // The default request leaves remove unset.
        service.resetTombstones(DIRVOLUMES$ResetTombstonesRequest.getDefaultInstance(), keep);
        keep.waitForResult();
        // Only "gone" is listed, so the live volume was not rewritten; the tombstone still reads
        // back afterwards.
        assertEquals(List.of("gone"), updated);
        assertNotNull(volumes.getVolume("gone"));

        // With remove, the tombstone is dropped and the live volume stays.
        RpcResult remove = RpcAccessControl.superUserSession();
        service.resetTombstones(DIRVOLUMES$ResetTombstonesRequest.newBuilder().setRemove(true).build(), remove);
        remove.waitForResult();
        // After the removing reset the tombstone no longer reads back, while "live" still does.
        assertNull(volumes.getVolume("gone"));
        assertNotNull(volumes.getVolume("live"));
    }
}

package com.peldavik.registry.database.dao;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$UuidRecord;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.Transaction;
import com.peldavik.registry.database.cache.QuotaPoolView;
import com.peldavik.registry.streaming.VolumeListener;
import com.peldavik.registry.streaming.VolumeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The volume registry: each volume under its UUID, wrapped in a UUID record, with indexes by
 * tenant and name, by bucket name and by tenant default bucket. Deleted volumes stay as tombstones
 * and are left out of the name indexes. The volume listener hears of every committed change.
 */
public class VolumeStore {
    private static final String TENANT_SEPARATOR = ":";

    /** Name index key: tenant and volume name. */
    public static final Function volumeNameKeyFunction = (Function<DIRDATAMODEL$UuidRecord, String>) record ->
            record.hasVolume() && !record.getVolume().getDeleted()
                    ? nameKey(record.getVolume().getTenantId(), record.getVolume().getName()) : null;

    /** Bucket index keys: the bucket names of a volume. */
    public static final Function bucketNameKeyFunction = (Function<DIRDATAMODEL$UuidRecord, List<String>>) record -> {
        List<String> names = new ArrayList<>();
        if (record.hasVolume() && !record.getVolume().getDeleted()) {
            for (DIRDATAMODEL$S3Metadata$Bucket bucket : record.getVolume().getS3Metadata().getBucketsList()) {
                names.add(bucket.getName());
            }
        }
        return names;
    };

    /** Default bucket index key: the tenant whose default bucket volume this is. */
    public static final Function defaultBucketTenantIdKeyFunction = (Function<DIRDATAMODEL$UuidRecord, String>) record ->
            record.hasVolume() && !record.getVolume().getDeleted()
                    && record.getVolume().getS3Metadata().getTenantDefault()
                    ? record.getVolume().getTenantId() : null;

    private final Table table;
    private final Index nameIndex;
    private final Index bucketIndex;
    private final Index defaultBucketIndex;
    private final QuotaPoolDatabase usage;
    private final VolumeListener listener;

    public VolumeStore(Table table, Index nameIndex, Index bucketIndex, Index defaultBucketIndex,
            QuotaPoolDatabase usage, VolumeListener listener) {
        this.table = table;
        this.nameIndex = nameIndex;
        this.bucketIndex = bucketIndex;
        this.defaultBucketIndex = defaultBucketIndex;
        this.usage = usage;
        this.listener = listener;
    }

    static String nameKey(String tenantId, String name) {
        return tenantId + TENANT_SEPARATOR + name;
    }

    private static DIRDATAMODEL$FilesystemVolume volumeOf(Object record) {
        return record == null || !((DIRDATAMODEL$UuidRecord) record).hasVolume()
                ? null : ((DIRDATAMODEL$UuidRecord) record).getVolume();
    }

    private static List<DIRDATAMODEL$FilesystemVolume> volumesOf(List records) {
        List<DIRDATAMODEL$FilesystemVolume> volumes = new ArrayList<>();
        for (Object record : records) {
            DIRDATAMODEL$FilesystemVolume volume = volumeOf(record);
            if (volume != null) {
                volumes.add(volume);
            }
        }
        return volumes;
    }

    public DatabaseTransaction beginTransaction() {
        return table.getDatabase().beginTransaction();
    }

    /** The volume usage records, the source of the quota pools' usage. */
    public QuotaPoolDatabase getQuotaSource() {
        return usage;
    }

    /** A batch that resolves quota pools through the view while volumes are loaded. */
    public BatchWriter newBatch(QuotaPoolView quotaPoolView) {
        return new BatchWriter(usage, quotaPoolView);
    }

    // ---- reads

    /** The volume with the UUID, tombstones included, or null. */
    public DIRDATAMODEL$FilesystemVolume getVolume(String volumeUuid) {
        return volumeOf(table.get(volumeUuid));
    }

    public DIRDATAMODEL$FilesystemVolume getVolumeByUuid(String volumeUuid, Transaction txn) {
        return volumeOf(table.get(volumeUuid, txn));
    }

    public boolean volumeExists(String volumeUuid, Transaction txn) {
        DIRDATAMODEL$FilesystemVolume volume = getVolumeByUuid(volumeUuid, txn);
        return volume != null && !volume.getDeleted();
    }

    /** All volumes, tombstones included. */
    /** All volumes; throws when the database is not available. */
    public List<DIRDATAMODEL$FilesystemVolume> getVolumes() throws ErrorResponseException {
        table.checkAvailable();
        return volumesOf(table.getAll());
    }

    /** The live volumes of the tenant with the name. */
    public List<DIRDATAMODEL$FilesystemVolume> getVolumesByName(String name, String tenantId, Transaction txn) {
        return volumesOf(nameIndex.lookup(nameKey(tenantId, name), txn));
    }

    public DIRDATAMODEL$FilesystemVolume getVolumeByName(String name, String tenantId, Transaction txn) {
        List<DIRDATAMODEL$FilesystemVolume> volumes = getVolumesByName(name, tenantId, txn);
        return volumes.isEmpty() ? null : volumes.get(0);
    }

    /** The live volumes of the tenant whose name starts with the prefix. */
    public List<DIRDATAMODEL$FilesystemVolume> getVolumesWithNamePrefix(String prefix, String tenantId) {
        List<DIRDATAMODEL$FilesystemVolume> volumes = new ArrayList<>();
        for (String uuid : nameIndex.find(nameKey(tenantId, prefix), null)) {
            DIRDATAMODEL$FilesystemVolume volume = getVolume(uuid);
            if (volume != null) {
                volumes.add(volume);
            }
        }
        return volumes;
    }

    /** The live volume holding the bucket, or null. */
    public DIRDATAMODEL$FilesystemVolume findVolumeByBucketName(String bucketName, Transaction txn) {
        List<DIRDATAMODEL$FilesystemVolume> volumes = volumesOf(bucketIndex.lookup(bucketName, txn));
        return volumes.isEmpty() ? null : volumes.get(0);
    }

    // ---- scans; visitors get the volumes, not the records

    private void visit(Collection<String> uuids, RecordVisitor visitor) {
        for (String uuid : uuids) {
            DIRDATAMODEL$FilesystemVolume volume = getVolume(uuid);
            if (volume != null && visitVolume(visitor, uuid, volume)) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean visitVolume(RecordVisitor visitor, String uuid, DIRDATAMODEL$FilesystemVolume volume) {
        return visitor.visit(uuid, volume);
    }

    /** All volumes, tombstones included. */
    public void visitAll(RecordVisitor visitor) {
        table.visitAll((key, record) -> {
            DIRDATAMODEL$FilesystemVolume volume = volumeOf(record);
            return volume != null && visitVolume(visitor, key, volume);
        });
    }

    /** The volumes of a tenant, tombstones included. */
    public void visitVolumesOfTenant(String tenantId, RecordVisitor visitor) {
        List<String> uuids = new ArrayList<>();
        for (DIRDATAMODEL$FilesystemVolume volume : volumesOf(table.getAll())) {
            if (volume.getTenantId().equals(tenantId)) {
                uuids.add(volume.getUuid());
            }
        }
        visit(uuids, visitor);
    }

    /** The live volumes of a tenant. */
    public void visitVolumes(String tenantId, RecordVisitor visitor) {
        visit(nameIndex.find(tenantId + TENANT_SEPARATOR, null), visitor);
    }

    /** The live volumes of a tenant, of all tenants for null. */
    public void scanVolumes(String tenantId, RecordVisitor visitor) {
        if (tenantId != null) {
            visitVolumes(tenantId, visitor);
        } else {
            visitAll((key, volume) -> !((DIRDATAMODEL$FilesystemVolume) volume).getDeleted()
                    && visitVolume(visitor, key, (DIRDATAMODEL$FilesystemVolume) volume));
        }
    }

    /**
     * The live volumes, optionally only the mirrored ones, that have no replica on the given
     * unavailable devices and are not excluded.
     */
    public void scanVolumes(boolean includeOnlyMirrored, Collection<String> unavailableDeviceIds,
            Collection<Long> unavailableOSDDeviceIds, Collection<String> excludedUuids, RecordVisitor visitor) {
        Collection<String> unavailable = unavailableDeviceIds == null ? Collections.emptySet() : unavailableDeviceIds;
        Collection<Long> unavailableData = unavailableOSDDeviceIds == null ? Collections.emptySet() : unavailableOSDDeviceIds;
        Collection<String> excluded = excludedUuids == null ? Collections.emptySet() : excludedUuids;
        scanVolumes(null, (key, value) -> {
            DIRDATAMODEL$FilesystemVolume volume = (DIRDATAMODEL$FilesystemVolume) value;
            if (excluded.contains(volume.getUuid())
                    || (includeOnlyMirrored && !volume.hasAsyncReplicationSource())) {
                return false;
            }
            for (DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
                if (unavailable.contains(Long.toString(replica.getDeviceId()))
                        || unavailableData.contains(replica.getDeviceId())) {
                    return false;
                }
            }
            return visitVolume(visitor, key, volume);
        });
    }

    // ---- writes

    public void updateVolume(String volumeUuid, DIRDATAMODEL$FilesystemVolume volume, DatabaseTransaction txn) {
        table.put(volumeUuid, DIRDATAMODEL$UuidRecord.newBuilder().setVolume(volume).build(), txn);
        txn.addChange(lsn -> notifyListener(volumeUuid));
    }

    public void deleteVolume(String volumeUuid, DatabaseTransaction txn) {
        table.delete(volumeUuid, txn);
        txn.addChange(lsn -> notifyListener(volumeUuid));
    }

    private void notifyListener(String volumeUuid) {
        listener.onVolumeUpdated(VolumeType.VOLUME_LIFECYCLE, volumeUuid);
        listener.onVolumeBatchEnd();
    }
}

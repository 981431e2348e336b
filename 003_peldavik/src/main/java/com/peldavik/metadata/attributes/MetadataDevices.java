package com.peldavik.metadata.attributes;

import com.peldavik.metadata.policy.PolicyContext;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.TenantMetadata;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.accounting.AccountingSink;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.metadata.attributes.storage.UsageStore;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.ChangeListener;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.database.DatabaseChange;
import com.peldavik.replication.database.Volume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metadata devices of this service and the volumes open on them. A volume is open on the one
 * device that holds its database; the volume manager assigns it there.
 */
public class MetadataDevices implements ChangeListener {
    private final Map<Long, ReplicaDevice> devices = new ConcurrentHashMap<>();
    private final Map<Long, ReplicaDevice> onlineDevices = new ConcurrentHashMap<>();
    private final Map<ByteString, VolumeMetadataStore> volumes = new ConcurrentHashMap<>();
    private final Map<ByteString, Long> volumeDevices = new ConcurrentHashMap<>();
    private final Map<String, Long> replicaSetVersions = new ConcurrentHashMap<>();
    protected final VolumeCache volumeCache;
    private final AccountingSink accountingSink;
    private final TenantMetadata tenantMetadata;

    public MetadataDevices(VolumeCache volumeCache, AccountingSink accountingSink, TenantMetadata tenantMetadata) {
        this.volumeCache = volumeCache;
        this.accountingSink = accountingSink;
        this.tenantMetadata = tenantMetadata;
    }

    public void addDevice(long deviceId, ReplicaDevice device) {
        devices.put(deviceId, device);
    }

    public void addOnlineDevice(long deviceId, ReplicaDevice device) {
        devices.put(deviceId, device);
        onlineDevices.put(deviceId, device);
    }

    /** Closes the volumes open on the device and forgets it. */
    public void removeDevice(long deviceId) throws ErrorResponseException {
        onlineDevices.remove(deviceId);
        devices.remove(deviceId);
        for (Map.Entry<ByteString, Long> e : new ArrayList<>(volumeDevices.entrySet())) {
            if (e.getValue() == deviceId) {
                removeVolume(e.getKey());
            }
        }
    }

    public ReplicaDevice getDevice(long deviceId) {
        return devices.get(deviceId);
    }

    public Set<Long> getOnlineDeviceIds() {
        return Collections.unmodifiableSet(onlineDevices.keySet());
    }

    public Set<Long> getDeviceIds() {
        return Collections.unmodifiableSet(devices.keySet());
    }

    /** Opens the volume's database on the device and makes the volume available. */
    public synchronized VolumeMetadataStore assignVolume(ByteString volumeUuid, long deviceId, boolean mirrored)
            throws ErrorResponseException {
        ReplicaDevice device = devices.get(deviceId);
        if (device == null) {
            throw new ErrorResponseException(RPC$ErrorType.DEVICE_NOT_AVAILABLE, "device %d is not available", deviceId);
        }
        VolumeMetadataStore open = volumes.get(volumeUuid);
        if (open != null) {
            return open;
        }
        DIRVOLUMES$RegisteredVolume registered = volumeCache.getVolume(volumeUuid);
        ByteString tenantDomain = registered == null ? ByteString.EMPTY : registered.getTenantDomainBytes();
        VolumeStore store = new VolumeStore(device.getDatabaseManager(), device.getStorage(), tenantDomain, volumeUuid);
        store.initialize();
        Volume database = store.getDatabaseAccessor().getDatabase();
        // the snapshot index answers RETRY until it is loaded from the database and activated
        VolumeSnapshotIndex snapshots = new VolumeSnapshotIndex(database);
        try (com.peldavik.database.transaction.ReadTransaction tx = database.beginTransaction(
                com.peldavik.db.transaction.TransactionMode.ISOLATED_RW_PRIMARY, null)) {
            snapshots.load(tx);
        }
        snapshots.activate(true);
        VolumeMetadataStore volume = VolumeMetadataStore.create(deviceId, volumeUuid, volumeUuid, store,
                new VolumeAttributesIndex(store.getDatabaseAccessor()), new UsageStore(store.getDatabaseAccessor()),
                snapshots, accountingSink, tenantMetadata, null, null);
        // the policy engine must be in place before files are created or placed
        volume.setPolicyEngine(createPolicyEngine(volumeUuid, tenantDomain));
        volume.initialize();
        volumes.put(volumeUuid, volume);
        volumeDevices.put(volumeUuid, deviceId);
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Volume %s is open", deviceId, volumeUuid.toStringUtf8());
        return volume;
    }

    /** The policy engine of a volume: by default the volume's tenant-wide default policies. */
    protected PolicyContext createPolicyEngine(ByteString volumeUuid, ByteString tenantDomain) {
        return new PolicyContext(new com.peldavik.common.access.TenantIdentity() {
            @Override
            public ByteString getUuidBytes() {
                return volumeUuid;
            }

            @Override
            public ByteString getTenantIdBytes() {
                return tenantDomain;
            }
        }, com.peldavik.proto.POLICIESDATAMODEL$Policies.getDefaultInstance());
    }

    /** The open volume, or null. */
    public VolumeMetadataStore getOnlineVolume(ByteString volumeUuid) {
        return volumes.get(volumeUuid);
    }

    /** The open volume; fails with UNKNOWN_RPC_TARGET if the volume is not open here. */
    @lombok.SneakyThrows
    public VolumeMetadataStore getVolume(ByteString volumeUuid) {
        VolumeMetadataStore volume = volumes.get(volumeUuid);
        if (volume == null) {
            throw new ErrorResponseException(RPC$ErrorType.UNKNOWN_RPC_TARGET, "volume %s is not open on this service",
                    volumeUuid.toStringUtf8());
        }
        return volume;
    }

    /** The open volume, for callers that handle the error; fails with UNKNOWN_RPC_TARGET if it is not open here. */
    public VolumeMetadataStore getVolumeStore(ByteString volumeUuid) throws ErrorResponseException {
        return getVolume(volumeUuid);
    }

    public void removeVolume(ByteString volumeUuid) {
        VolumeMetadataStore volume = volumes.remove(volumeUuid);
        volumeDevices.remove(volumeUuid);
        if (volume != null) {
            volume.close();
        }
    }

    public Set<ByteString> getVolumeIds() {
        return Collections.unmodifiableSet(volumes.keySet());
    }

    /** Remembers the newest replica set version seen for the volume on the device. */
    public void recordVersion(String volumeUuid, long deviceId, long version) {
        replicaSetVersions.merge(volumeUuid + "/" + deviceId, version, Math::max);
    }

    /** Fails with RETRY if the volume's replica set is older than the expected version. */
    public void checkVersion(ByteString volumeUuid, long expectedVersion) throws ErrorResponseException {
        ReplicaSet replicas = getVolume(volumeUuid).openBackend();
        if (replicas.getVersion() < expectedVersion) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY, "replica set of %s is at version %d, expected %d",
                    volumeUuid.toStringUtf8(), replicas.getVersion(), expectedVersion);
        }
    }

    @lombok.SneakyThrows
    public ReplicaSet getReplicaSet(long deviceId, String volumeUuid) {
        ReplicaDevice device = devices.get(deviceId);
        Volume database = device == null ? null : device.getVolumes().getVolume(volumeUuid);
        if (database == null) {
            throw new ErrorResponseException(RPC$ErrorType.UNKNOWN_RPC_TARGET, "no database %s on device %d",
                    volumeUuid, deviceId);
        }
        return new ReplicaSet(database.getReplicaSet(false));
    }

    /** The volume databases on the online devices, by name, with the device holding each. */
    public Map<String, Long> listVolumeDatabases(boolean refresh) {
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<Long, ReplicaDevice> d : onlineDevices.entrySet()) {
            for (String name : d.getValue().getVolumes().getDatabaseNames()) {
                result.put(name, d.getKey());
            }
        }
        return result;
    }

    /** The registered volumes whose database is on the device. */
    public List<DIRVOLUMES$RegisteredVolume> listVolumesOnDevice(long deviceId, boolean refresh)
            throws ErrorResponseException {
        ReplicaDevice device = devices.get(deviceId);
        List<DIRVOLUMES$RegisteredVolume> result = new ArrayList<>();
        if (device != null) {
            for (String name : device.getVolumes().getDatabaseNames()) {
                DIRVOLUMES$RegisteredVolume volume = volumeCache.getVolume(ByteString.copyFromUtf8(name));
                if (volume != null) {
                    result.add(volume);
                }
            }
        }
        return result;
    }

    /** A device's databases appeared: the volumes on it are opened as they are registered. */
    @Override
    public void onChange(DatabaseChange change) {
        for (String name : change.getDatabaseNames()) {
            ByteString uuid = ByteString.copyFromUtf8(name);
            if (!volumes.containsKey(uuid) && volumeCache.getVolume(uuid) != null) {
                try {
                    assignVolume(uuid, change.getDeviceId(), false);
                } catch (ErrorResponseException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%d) Opening volume %s failed: %s", change.getDeviceId(), name, e);
                }
            }
        }
    }

    @Override
    public void onFinished() {
    }
}

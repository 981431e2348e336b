package com.peldavik.healthmanager;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.RPC$ErrorType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The consequences of a device status change that reach beyond the device itself: which changes
 * are allowed, and what the volumes whose replicas live on the devices must give up.
 */
public final class DeviceStatusChanger {

    /** Statuses in which a device serves no reads of its volume database replicas. */
    private static final Set<DIRDATAMODEL$StorageDevice$Status> NOT_SERVING = EnumSet.of(
            DIRDATAMODEL$StorageDevice$Status.OFFLINE,
            DIRDATAMODEL$StorageDevice$Status.REGENERATE,
            DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED);

    /** Statuses in which a device should no longer be the primary of any volume. */
    private static final Set<DIRDATAMODEL$StorageDevice$Status> LEAVING_SERVICE = EnumSet.of(
            DIRDATAMODEL$StorageDevice$Status.DRAIN,
            DIRDATAMODEL$StorageDevice$Status.REGENERATE,
            DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED);

    private DeviceStatusChanger() {
    }

    /**
     * Rejects a change that would lose data: a device still holding files or volume replicas
     * cannot be decommissioned (drain or regenerate it first), and devices cannot be regenerated
     * or decommissioned together when they hold every serving replica of a volume.
     */
    public static void checkStatusChange(DatabaseTransaction tx, DIRDATAMODEL$StorageDevice$Status status,
            Collection<? extends AbstractDevice> devices) throws ErrorResponseException {
        if (status == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
            for (AbstractDevice device : devices) {
                if (device.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED
                        && device.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.REGENERATE
                        && !device.isEmpty()) {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_IN_USE,
                            "Device %d still holds data. Drain or regenerate it before decommissioning.",
                            device.getDeviceId());
                }
            }
        }
        if (status != DIRDATAMODEL$StorageDevice$Status.REGENERATE
                && status != DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
            return;
        }
        Set<Long> changing = deviceIds(devices);
        for (Volume volume : tx.getVolumes()) {
            if (volume.isDeleted() || volume.getReplicaDeviceIds().isEmpty()) {
                continue;
            }
            boolean served = false;
            for (long replicaDeviceId : volume.getReplicaDeviceIds()) {
                if (changing.contains(replicaDeviceId)) {
                    continue;
                }
                AbstractDevice replica = tx.getDeviceById(replicaDeviceId);
                if (replica != null && !NOT_SERVING.contains(replica.getDeviceStatus())) {
                    served = true;
                    break;
                }
            }
            if (!served) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_IN_USE,
                        "Setting devices %s to %s would leave volume %s without an available replica.",
                        changing, status, volume.getUuid());
            }
        }
    }

    /**
     * Devices leaving service stop being the preferred primary of their volumes, so the primary
     * role moves to a replica that stays.
     */
    public static void applyStatus(DatabaseTransaction tx, DIRDATAMODEL$StorageDevice$Status status,
            Collection<? extends AbstractDevice> devices) {
        if (!LEAVING_SERVICE.contains(status) || devices.isEmpty()) {
            return;
        }
        Set<Long> changing = deviceIds(devices);
        for (Volume volume : tx.getVolumes()) {
            if (!volume.isDeleted() && volume.hasPreferredPrimaryReplica()
                    && changing.contains(volume.getPreferredPrimaryReplicaDeviceId())) {
                MutableVolume mutable = tx.findMutableVolume(volume.getUuid());
                if (mutable != null) {
                    mutable.setPreferredPrimaryReplicaDeviceId(0);
                }
            }
        }
    }

    private static Set<Long> deviceIds(Collection<? extends AbstractDevice> devices) {
        Set<Long> ids = new HashSet<>();
        for (AbstractDevice device : devices) {
            ids.add(device.getDeviceId());
        }
        return ids;
    }
}

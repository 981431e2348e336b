package com.peldavik.registry.placement;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.placement.scoring.DeviceScorers;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Computes the replica sets of new volumes: replicas go one by one to the best-ranked metadata
 * device that can take them (see {@link DeviceSelector}), with the existing volumes' replicas
 * accounted on the devices.
 */
public class PlacementService {
    /** The number of metadata devices the selector keeps listed. */
    public static final IntegerConstant DEVICE_CACHE_SIZE =
            new IntegerConstant("dir.placement.device_cache_size", 10000);

    private final DeviceSelector selector;
    private final PlacementStatusPage statusPage;
    private final DeviceScorers scorers;

    public PlacementService(DeviceSelector selector, PlacementStatusPage statusPage,
            DeviceScorers scorers) {
        this.selector = selector;
        this.statusPage = statusPage;
        this.scorers = scorers;
    }

    public DeviceSelector getSelector() {
        return selector;
    }

    public PlacementStatusPage getStatusPage() {
        return statusPage;
    }

    /**
     * Computes the replica set for the volume. Devices already in its replica list are kept and
     * the rest are added until the replication factor is reached.
     *
     * @param existingVolumes the placements of the volumes already registered.
     * @param volume          the volume to place.
     * @return the device IDs of the replicas, the kept ones first.
     * @throws ErrorResponseException NOT_ENOUGH_RESOURCES when too few devices qualify,
     *         ENTITY_NOT_FOUND when a listed replica's device is not known.
     */
    public List<Long> computeReplicaSet(Collection<VolumePlacement> existingVolumes,
            VolumePlacement volume) throws ErrorResponseException {
        List<DeviceInfo> known = selector.listDevices();
        return computeReplicaSet(known, existingVolumes, volume);
    }

    /** As {@link #computeReplicaSet(Collection, VolumePlacement)}, over the given devices. */
    public List<Long> computeReplicaSet(Collection<DeviceInfo> known,
            Collection<VolumePlacement> existingVolumes, VolumePlacement volume)
            throws ErrorResponseException {
        List<DeviceUsage> usages = new ArrayList<>();
        for (DeviceInfo device : known) {
            usages.add(new DeviceUsage(device));
        }
        PlacementRegistry registry = new PlacementRegistry(usages,
                existingVolumes == null ? Collections.<VolumePlacement>emptyList() : existingVolumes);
        VolumePlacement working = VolumePlacement.copyOf(volume);
        List<Long> result = new ArrayList<>();
        for (Object id : working.getReplicaDeviceIds()) {
            long deviceId = ((Number) id).longValue();
            RpcChecks.checkNotNull(registry.getDevice(deviceId), "Unknown device id: %d", deviceId);
            result.add(deviceId);
        }
        int wanted = Math.max(1, volume.getReplicationFactor());
        Comparator<DeviceUsage> order = scorers == null ? DeviceSelector.defaultOrder(registry)
                : scorers.ranking(registry::volumeCount, DeviceUsage::getUtilization,
                        DeviceUsage::getDeviceId);
        while (result.size() < wanted) {
            DeviceUsage device = selector.select(registry.devices(), working, order);
            if (device == null) {
                break;
            }
            registry.assign(working, device);
            working.getReplicaDeviceIds().add(device.getDeviceId());
            result.add(device.getDeviceId());
        }
        if (statusPage != null) {
            statusPage.recordSelection(volume, known, result);
        }
        if (result.size() < wanted) {
            throw new ErrorResponseException(RPC$ErrorType.NOT_ENOUGH_RESOURCES,
                    "Only %d of %d replicas of volume %s could be placed on %d known devices",
                    result.size(), wanted, volume.getVolumeUuid(), known.size());
        }
        return result;
    }
}

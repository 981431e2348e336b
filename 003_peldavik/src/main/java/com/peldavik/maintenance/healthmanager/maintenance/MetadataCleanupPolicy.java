/*
 * Adds one system health reason that names every volume replica sitting on a DECOMMISSIONED
 * device. It indexes the devices by id, then checks each live volume's replica device ids against
 * that index; it commits no decision.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.Volume;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reports volumes whose metadata replica set still names decommissioned devices: those replicas
 * are gone, so the volumes run with fewer replicas until the replica set is updated.
 */
public class MetadataCleanupPolicy extends HealthPolicyTask {
    private static final String NAME = "MetadataCleanup";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void addHealthReasons(Collection<AbstractDevice> devices, Collection<Volume> volumes,
            HEALTHMANAGER$HealthManagerStatus$Builder status) {
        Map<Long, AbstractDevice> byId = new HashMap<>();
        for (AbstractDevice device : devices) {
            // A device id listed twice keeps the last device.
            byId.put(device.getDeviceId(), device);
        }
        SortedSet<String> affected = new TreeSet<>();
        for (Volume volume : volumes) {
            // Deleted and excluded volumes are never reported.
            if (volume.isDeleted() || volume.isExcluded()) {
                continue;
            }
            for (long deviceId : volume.getReplicaDeviceIds()) {
                // A replica id with no matching device is ignored.
                AbstractDevice device = byId.get(deviceId);
                if (device != null && device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
                    // Entries read "uuid@deviceId"; the TreeSet removes duplicates and sorts them
                    // as strings, so "v1@10" comes before "v1@9".
                    affected.add(volume.getUuid() + "@" + deviceId);
                }
            }
        }
        // No reason is added when no replica is affected.
        if (!affected.isEmpty()) {
            status.addSystemHealthReason(String.format(
                    "Volume replicas are on decommissioned devices and must be moved. %s", affected));
        }
    }
}

/*
 * Derives an overall health status for the system from a SystemState snapshot and keeps the latest
 * result for readers. update builds a fresh status message: it adds the next maintenance window
 * state when the config enables it, then calls addHealthReasons. addHealthReasons first lets each
 * HealthPolicyTask append reasons, then appends its own for device modes, unserved device
 * contents, volume primaries, replica sync, locked encrypted volumes and registry replicas. Health
 * is DEGRADED exactly when at least one reason was added, otherwise HEALTHY. The finished message
 * replaces the volatile field in one assignment, so getHealthManagerStatus returns the previous or
 * the new status, never a half-built one.
 */
package com.peldavik.d.model;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.healthmanager.window.MaintenanceWindowChecker;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$SystemHealth;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HealthManager {
    /**
     * Age below which a volume is left out of all volume checks in addHealthReasons, so a new
     * volume cannot raise reasons yet.
     */
    public final static TimeConstant volumeCreatedRecentlyAge =
            new TimeConstant("healthManager.volumeCreatedRecentlyAge", 5, TimeUnit.MINUTES);

    /**
     * Each %s in these templates receives a whole collection, so String.format prints its
     * toString, for example "[3, 7]" for devices 3 and 7.
     */
    final static String offlineDevicesMessage =
            "Devices are in mode OFFLINE. Please set it to ONLINE again. %s";
    private final static String regenerateDevicesMessage =
            "Devices are in mode REGENERATE. Please wait for the REGENERATE task to finish. %s";
    final static String regenerateNoTaskMessage =
            "Devices are in mode REGENERATE without a REGENERATE task running. "
            + "Please schedule one. %s";
    final static String decommissionedDevicesMessage =
            "Devices are in mode DECOMMISSIONED but not empty. Please regenerate the device. %s";
    final static String encryptedVolumesLockedMessage =
            "Volumes contain encrypted data but the system key store is locked."
            + "  Please unlock key store. %s";

    final static String volumeReplicasOutOfSyncMessage =
            "Volume metadata replicas are currently out of sync and in the process of catching up %s";

    /**
     * Unlike the other templates, this one gets a single volume uuid and supplies its own
     * brackets, since one reason is added per volume.
     */
    final static String volumeNoPrimaryMessage =
            "Volume metadata replicas have not elected a primary replica (yet) [%s]";

    /**
     * Takes one device id, because the registry check adds a separate reason for every out-of-sync
     * device instead of one aggregated reason.
     */
    private final static String registryReplicaOutOfSyncMessage = "Registry replica on device %s is out of sync with the " +
            "primary registry. Please wait for it to become in-sync again.";

    final static String deviceNotServedMessage =
            "Device is not served by a corresponding service instance. "
            + "Please check service availability. %s";

    /**
     * Only ONLINE and DRAIN count as serving; every content of a non-skipped device in any other
     * status is reported as unserved, whether usable or not.
     */
    private final static Set<DIRDATAMODEL$StorageDevice$Status> servingDeviceStatuses =
            Collections.unmodifiableSet(
                    EnumSet.of(DIRDATAMODEL$StorageDevice$Status.ONLINE,
                            DIRDATAMODEL$StorageDevice$Status.DRAIN));

    /**
     * Task types whose presence on a REGENERATE device means regeneration is under way; computed
     * once when the class loads.
     */
    private final static Collection<MAINTENANCEDATAMODEL$TaskType> regenerateTaskTypes =
            TaskGenerators.supportedTypesOf(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE);

    /**
     * For device 12 with content type X the first format gives "12 (X)"; for volume v and device
     * 12 the second gives "v on device 12".
     */
    private final static String deviceIdWithNameFormat = "%d (%s)";
    private final static String volumeOnDeviceFormat = "%s on device %d";

    private final Collection<HealthPolicyTask> services;
    /**
     * Starts as the default instance so readers never see null; update only swaps the reference
     * and never mutates the held message.
     */
    private volatile HEALTHMANAGER$HealthManagerStatus healthManagerStatus;

    public HealthManager(Collection<HealthPolicyTask> services) {
        this.services = services;
        healthManagerStatus = HEALTHMANAGER$HealthManagerStatus.getDefaultInstance();
    }

    public void update(
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig healthManagerConfig,
            GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig registryConfig,
            SystemState systemState) {
        HEALTHMANAGER$HealthManagerStatus$Builder builder =
                HEALTHMANAGER$HealthManagerStatus.newBuilder();
        // When disabled, the next maintenance window state is simply left unset in the new status.
        if (healthManagerConfig.getEnable()) {
            builder.setNextMaintenanceWindowState(
                    MaintenanceWindowChecker.getNextMaintenanceWindowState(healthManagerConfig));
        }

        // Reasons must be collected before the health value is set, because health is derived from
        // the reason count.
        addHealthReasons(systemState, registryConfig.getReplicationFactor(),
                systemState.isEncryptionEnabled(), services, builder);
        // Only the reason count decides: zero reasons gives HEALTHY, one or more gives DEGRADED,
        // and flags such as registryReplicasInSync do not change it on their own.
        builder.setSystemHealth(builder.getSystemHealthReasonCount() > 0
                ? HEALTHMANAGER$HealthManagerStatus$SystemHealth.DEGRADED
                : HEALTHMANAGER$HealthManagerStatus$SystemHealth.HEALTHY);
        healthManagerStatus = builder.build();
    }

    public HEALTHMANAGER$HealthManagerStatus getHealthManagerStatus() {
        return healthManagerStatus;
    }

    /**
     * Appends to the caller's builder in a fixed order: policy tasks, then device reasons, then
     * volume reasons, then registry replica reasons, each category only when non-empty.
     */
    static void addHealthReasons(
            SystemState systemState,
            int replicationFactor,
            boolean encryptionEnabled,
            Collection<HealthPolicyTask> services,
            HEALTHMANAGER$HealthManagerStatus$Builder builder) {
        Collection<AbstractDevice> devices = systemState.getDevices();
        Collection<Volume> volumes = systemState.getVolumes();
        // Every policy task sees the same device and volume collections and writes into the same
        // builder, so their reasons precede the built-in ones.
        for (HealthPolicyTask service : services) {
            service.addHealthReasons(devices, volumes, builder);
        }

        Collection<Long> offlineDevices = new ArrayList<>();
        Collection<Long> regenerateDevices = new ArrayList<>();
        Collection<Long> regenerateNoTaskDevices = new ArrayList<>();
        Collection<Long> decommissionedDevices = new ArrayList<>();
        Collection<String> unservedDevices = new ArrayList<>();
        for (AbstractDevice device : devices) {
            // Empty or excluded devices are skipped entirely, including the content check below;
            // devices in other modes such as ONLINE fall through to it.
            if (device.isEmpty() || device.isExcluded()) {
                continue;
            } else if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.OFFLINE) {
                offlineDevices.add(device.getDeviceId());
            } else if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.REGENERATE) {
                // A REGENERATE device is split by whether any regenerate task type is attached,
                // giving a "wait" reason or a "schedule one" reason.
                if (device.hasAnyTask(regenerateTaskTypes)) {
                    regenerateDevices.add(device.getDeviceId());
                } else {
                    regenerateNoTaskDevices.add(device.getDeviceId());
                }
            } else if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
                decommissionedDevices.add(device.getDeviceId());
            }

            // Runs for every non-skipped device whatever its mode, so an OFFLINE device with two
            // contents appears once in the offline list and twice in the unserved list.
            for (DeviceContentInfo serviceInfo : device.getContents()) {
                if (!servingDeviceStatuses.contains(device.getDeviceStatus())
                        || !serviceInfo.isUsable()) {
                    unservedDevices.add(
                            String.format(deviceIdWithNameFormat, device.getDeviceId(), serviceInfo.getContentType()));
                }
            }
        }
        // One aggregated reason per category, added only when that category's list is non-empty.
        if (!offlineDevices.isEmpty()) {
            builder.addSystemHealthReason(String.format(offlineDevicesMessage, offlineDevices));
        }
        if (!regenerateDevices.isEmpty()) {
            builder.addSystemHealthReason(String.format(regenerateDevicesMessage, regenerateDevices));
        }
        if (!regenerateNoTaskDevices.isEmpty()) {
            builder.addSystemHealthReason(
                    String.format(regenerateNoTaskMessage, regenerateNoTaskDevices));
        }
        if (!decommissionedDevices.isEmpty()) {
            builder.addSystemHealthReason(
                    String.format(decommissionedDevicesMessage, decommissionedDevices));
        }
        if (!unservedDevices.isEmpty()) {
            builder.addSystemHealthReason(String.format(deviceNotServedMessage, unservedDevices));
        }


        Collection<String> encryptedVolumes = new ArrayList<>();
        Collection<String> volumesOutOfSync = new ArrayList<>();
        for (Volume volume : volumes) {
            if (volume.isExcluded()) {
                continue;
            }

            if (TimeSync.getMicros() - volume.getCreationTimestampMs()
                    < volumeCreatedRecentlyAge.getInMs()) {
                // Skip recently created volumes.
                continue;
            }

            // Encrypted volumes are only collected here; they become a reason below only when
            // encryption is not enabled.
            if (volume.isEncrypted()) {
                encryptedVolumes.add(volume.getUuid());
            }

            // A volume without a primary gets its own reason and bumps the counter, then skips the
            // replica sync check.
            if (!volume.hasPrimary()) {
                builder.addSystemHealthReason(String.format( volumeNoPrimaryMessage, volume.getUuid()));
                builder.setVolumesWithoutPrimary(builder.getVolumesWithoutPrimary() + 1);
                continue;
            }

            // Each syncing replica adds a message entry, but the volume counts once: replicas on
            // devices 4 and 9 both syncing give two entries and a counter increase of 1.
            boolean hasSyncingReplica = false;
            for (long deviceId : volume.getReplicaDeviceIds()) {
                if (volume.isReplicaSyncing(deviceId)) {
                    volumesOutOfSync.add(String.format(volumeOnDeviceFormat, volume.getUuid(), deviceId));
                    hasSyncingReplica = true;
                }
            }

            if (hasSyncingReplica) {
                builder.setVolumesWithSyncingReplica(builder.getVolumesWithSyncingReplica() + 1);
            }
        }
        if (!encryptionEnabled && !encryptedVolumes.isEmpty()) {
            builder.addSystemHealthReason(
                    String.format(encryptedVolumesLockedMessage, encryptedVolumes));
        }

        if (!volumesOutOfSync.isEmpty()) {
            builder.addSystemHealthReason(String.format(volumeReplicasOutOfSyncMessage, volumesOutOfSync));
        }

        // Report out-of-sync registry replicas and count the in-sync ones.
        int registryReplicasInSync = 0;
        // Iterates the ids from SystemState.getDeviceIds rather than the devices collection above,
        // so empty or excluded devices are not filtered out here.
        for (long deviceId : systemState.getDeviceIds()) {
            if (systemState.isRegistryReplicaOutOfSync(deviceId)) {
                builder.addSystemHealthReason(String.format(registryReplicaOutOfSyncMessage, deviceId));
            } else {
                registryReplicasInSync++;
            }
        }
        // An out-of-sync replica adds a reason and is not counted; with replicationFactor 3 and
        // two in-sync replicas the flag is false.
        builder.setRegistryReplicasInSync(registryReplicasInSync >= replicationFactor);
    }
}

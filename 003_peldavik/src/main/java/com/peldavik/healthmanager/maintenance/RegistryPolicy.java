/*
 * evaluate receives the registry configuration and the device ids of the current replicas. It
 * checks their sync state and health against the SystemState and makes at most one addDirReplica
 * or removeDirReplica call through the replication client. The static skipped flag records whether
 * such a call happened; every evaluate clears it first, and isSkipped reads it, so it is volatile
 * for readers on other threads. Messages collect in the LogBuffer and become one status entry when
 * afterEvaluation flushes them.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.SystemState;
import com.peldavik.healthmanager.LogBuffer;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION$RemoveDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegistryPlacementPolicy;
import com.peldavik.replication.DeviceId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the registry database on the configured number of replicas: it replaces a replica on a
 * device that left service (DRAIN, REGENERATE, DECOMMISSIONED, defective) by one on a healthy
 * ONLINE registry device, and adds replicas up to the replication factor. One change per round,
 * and only while all replicas are in sync; the health manager skips the rest of a round in which
 * the replica set changed.
 */
public class RegistryPolicy {
    private static final String NAME = "RegistryPlacement";
    private static final String COMMENT = "Registry replica placement by the health manager";
    /**
     * Static, so it reflects the most recent evaluate of any instance.
     */
    private static volatile boolean skipped;

    private final DIRREPLICATIONServiceClient replicationClient;
    private final LogBuffer status = new LogBuffer();

    public RegistryPolicy(DIRREPLICATIONServiceClient replicationClient) {
        this.replicationClient = replicationClient;
    }

    /** Whether the last round changed the registry replica set. */
    public static boolean isSkipped() {
        return skipped;
    }

    public String getName() {
        return NAME;
    }

    public LogBuffer getStatus() {
        return status;
    }

    public void evaluate(SystemState state, long timestampMs,
            GLOBALCONFIGURATION$SystemConfiguration$RegistryConfig registryConfig,
            GLOBALCONFIGURATION$SystemConfiguration$RegistryPlacementPolicy placementPolicy,
            Collection<DeviceId> replicas) {
        skipped = false;
        int wanted = registryConfig.getReplicationFactor();
        if (wanted <= 0) {
            status.addPendingMessage("--> Skipped: no registry replication factor configured");
            return;
        }
        // Device ids go into a set, so a device listed twice counts once.
        Set<Long> current = new HashSet<>();
        for (DeviceId replica : replicas) {
            current.add(replica.getDeviceId());
        }
        // Returns on the first out-of-sync replica, before any counting; skipped stays false and
        // nothing is changed.
        for (long deviceId : current) {
            if (state.isRegistryReplicaOutOfSync(deviceId)) {
                status.addPendingMessage("--> Skipped: registry replica on device " + deviceId + " is syncing");
                return;
            }
        }
        Long leaving = null;
        int serving = 0;
        // Counts usable replicas and remembers the first unusable or unknown device, in set
        // iteration order, as the one to replace; further unusable ones wait for later rounds.
        for (long deviceId : current) {
            AbstractDevice device = state.getDevice(deviceId);
            if (device == null || !isUsable(device)) {
                leaving = leaving == null ? deviceId : leaving;
            } else {
                serving++;
            }
        }
        AbstractDevice candidate = null;
        // A new device is searched for only when replicas are short or one is leaving; the first
        // usable DIR_DEVICE device not yet holding a replica is taken.
        if (serving < wanted || leaving != null) {
            for (AbstractDevice device : state.getDevicesByContentType(DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE)) {
                if (!current.contains(device.getDeviceId()) && isUsable(device)) {
                    candidate = device;
                    break;
                }
            }
        }
        // Adding comes before removing. Example: factor 3 with replicas on devices 1, 2 and 5,
        // where 5 is in DRAIN, gives serving 2 and leaving 5. This round adds a replica on a free
        // usable device; the next round sees serving 3 and removes 5. The usable count therefore
        // never drops below the factor during the swap.
        if (candidate != null && serving < wanted) {
            String deviceId = Long.toString(candidate.getDeviceId());
            status.addPendingMessage("--> Decision: add registry replica on device " + deviceId);
            replicationClient.addDirReplica(DIRREPLICATION$AddDirReplicaRequest.newBuilder()
                    .setDeviceId(deviceId).setComment(COMMENT).build());
            skipped = true;
        } else if (leaving != null && serving >= wanted) {
            status.addPendingMessage("--> Decision: remove registry replica on device " + leaving);
            replicationClient.removeDirReplica(DIRREPLICATION$RemoveDirReplicaRequest.newBuilder()
                    .setDeviceId(Long.toString(leaving)).setComment(COMMENT).build());
            skipped = true;
        } else if (serving < wanted) {
            status.addPendingMessage(String.format(
                    "Registry has %d usable replicas of %d and no further ONLINE registry device", serving, wanted));
        }
    }

    /** A healthy ONLINE device whose registry content is usable. */
    static boolean isUsable(AbstractDevice device) {
        return device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE
                && !device.isDefective()
                && device.hasContent(DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE);
    }

    public void afterEvaluation(long timestampMs) {
        status.flush(timestampMs);
    }
}

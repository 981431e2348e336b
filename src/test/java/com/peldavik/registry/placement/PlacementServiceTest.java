/*
 * Runs PlacementService.computeReplicaSet on hand-built metadata devices and checks how it spreads
 * replicas, filters by tag, weighs existing replicas and reports errors. It then checks which
 * target FillLevelRelocator picks for a move. Every device is ONLINE with 100 GB capacity, so the
 * used space given in GB sets how full it is. All placements use MACHINE as failure domain, and in
 * these cases devices with the same service uuid count as one failure domain.
 */
package com.peldavik.registry.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.placement.scoring.DeviceScorers;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Replica placement of new volumes over the metadata devices. */
class PlacementServiceTest {
    /**
     * Bytes in a gibibyte, 2^30; used and total sizes reach DeviceInfo in bytes.
     */
    private static final long GB = 1L << 30;

    /**
     * A metadata device with the given id on the named service, usedGb of 100 GB used, with the
     * given tags.
     */
    private static DeviceInfo device(long id, String service, long usedGb, String... tags) {
        return new DeviceInfo(new ServiceUuid(service),
                new ConfigHelper(id, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE),
                Collections.emptyList(), DIRDATAMODEL$StorageDevice$Status.ONLINE,
                Arrays.asList(tags), true, usedGb * GB, 100 * GB, Collections.emptyList());
    }

    /**
     * A new volume vol-1 with no replicas yet and the given replication factor and required tags.
     */
    private static VolumePlacement volume(int replicationFactor, List<String> requiredTags) {
        return VolumePlacement.create("vol-1", "volume one", replicationFactor, Collections.emptyList(),
                -1, requiredTags, Collections.emptyList(), GLOBALCONFIGURATION$FailureDomainType.MACHINE,
                0, false);
    }

    /**
     * JUnit builds a new test instance per test method, so each test gets its own service.
     */
    private final PlacementService placement = new PlacementService(
            new DeviceSelector(null, null), new PlacementStatusPage(), DeviceScorers.create(null));

    @Test
    void replicasGoToDistinctServicesPreferringEmptierDevices() throws ErrorResponseException {
        // s1 holds devices 1 (50 GB used) and 2 (10 GB), s2 holds 3 and s3 holds 4. Three replicas
        // over three services take one device each, and on s1 the emptier device 2 wins over
        // device 1.
        List<DeviceInfo> devices = Arrays.asList(device(1, "s1", 50), device(2, "s1", 10),
                device(3, "s2", 20), device(4, "s3", 30));
        List<Long> replicas = placement.computeReplicaSet(devices, Collections.emptyList(),
                volume(3, Collections.emptyList()));
        assertEquals(3, replicas.size());
        assertEquals(3, new HashSet<>(replicas).size());
        assertTrue(replicas.contains(2L), "the emptier device of s1 is chosen");
        assertFalse(replicas.contains(1L), "only one replica per service");
    }

    @Test
    void requiredTagsNarrowTheDevices() throws ErrorResponseException {
        // Device 2 is the emptiest at 0 GB, yet without the ssd tag it is left out, leaving
        // exactly devices 1 and 3 for two replicas.
        List<DeviceInfo> devices = Arrays.asList(device(1, "s1", 10, "ssd"), device(2, "s2", 0),
                device(3, "s3", 10, "ssd"));
        List<Long> replicas = placement.computeReplicaSet(devices, Collections.emptyList(),
                volume(2, Collections.singletonList("ssd")));
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>(replicas));
    }

    @Test
    void tooFewFailureDomainsIsNotEnoughResources() {
        // Three devices but only two services, s1 and s2, for three replicas in distinct failure
        // domains.
        List<DeviceInfo> devices = Arrays.asList(device(1, "s1", 10), device(2, "s1", 20),
                device(3, "s2", 0));
        ErrorResponseException e = assertThrows(ErrorResponseException.class,
                () -> placement.computeReplicaSet(devices, Collections.emptyList(),
                        volume(3, Collections.emptyList())));
        assertEquals(RPC$ErrorType.NOT_ENOUGH_RESOURCES, e.getErrorType());
    }

    @Test
    void devicesHoldingFewerReplicasComeFirst() throws ErrorResponseException {
        // Both devices are equally full, so the replica vol-0 already has on device 1 decides: the
        // new single replica goes to device 2.
        List<DeviceInfo> devices = Arrays.asList(device(1, "s1", 10), device(2, "s2", 10));
        VolumePlacement existing = VolumePlacement.create("vol-0", "old", 1,
                Collections.singletonList(1L), 1L, Collections.emptyList(), Collections.emptyList(),
                GLOBALCONFIGURATION$FailureDomainType.MACHINE, 0, false);
        List<Long> replicas = placement.computeReplicaSet(devices,
                Collections.singletonList(existing), volume(1, Collections.emptyList()));
        assertEquals(Collections.singletonList(2L), replicas);
    }

    @Test
    void unknownReplicaDeviceIsNotFound() {
        List<DeviceInfo> devices = Arrays.asList(device(1, "s1", 10), device(2, "s2", 10));
        // Device 99 is named as a replica of the volume but is not among the devices.
        VolumePlacement wanted = VolumePlacement.create("vol-1", "volume one", 2,
                Collections.singletonList(99L), -1, Collections.emptyList(), Collections.emptyList(),
                GLOBALCONFIGURATION$FailureDomainType.MACHINE, 0, false);
        ErrorResponseException e = assertThrows(ErrorResponseException.class,
                () -> placement.computeReplicaSet(devices, Collections.emptyList(), wanted));
        assertEquals(RPC$ErrorType.ENTITY_NOT_FOUND, e.getErrorType());
    }

    @Test
    void relocationPrefersTheDeviceWithFewerReplicas() {
        // Device 1 at 90 GB is the one to empty; 2 and 3 are both at 10 GB, and vol-b's replica on
        // device 2 makes device 3 the target for vol-a.
        List<DeviceUsage> devices = Arrays.asList(new DeviceUsage(device(1, "s1", 90)),
                new DeviceUsage(device(2, "s2", 10)), new DeviceUsage(device(3, "s3", 10)));
        VolumePlacement moved = VolumePlacement.create("vol-a", "a", 1, Collections.singletonList(1L), 1L,
                Collections.emptyList(), Collections.emptyList(), GLOBALCONFIGURATION$FailureDomainType.MACHINE,
                0, false);
        VolumePlacement other = VolumePlacement.create("vol-b", "b", 1, Collections.singletonList(2L), 2L,
                Collections.emptyList(), Collections.emptyList(), GLOBALCONFIGURATION$FailureDomainType.MACHINE,
                0, false);
        PlacementRegistry registry = new PlacementRegistry(devices, Arrays.asList(moved, other));
        RelocationResult result = new FillLevelRelocator(registry, new DeviceSelector(null, null))
                .relocate(devices.get(0), null);
        assertEquals(3L, result.getTarget().getDeviceId());
    }
}

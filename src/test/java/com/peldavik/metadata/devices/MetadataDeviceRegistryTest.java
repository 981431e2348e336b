/*
 * Drives the device registry only through applyResponse and reads back its device table and index.
 * The first response of each test goes in with the flag true and later ones with false. One test
 * checks that the endpoint address in a response becomes the device's primary address. The other
 * seeds three devices, then sends one response that switches device 3 to DRAIN and one that only
 * names device 4 as holding no data.
 */
package com.peldavik.metadata.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceInfoForPlacement;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementResponse;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * A device from the registry's stream keeps its service's address (system.physical_layout names its host);
 * a later response changes only the devices it names.
 */
class MetadataDeviceRegistryTest {

    @Test
    void deviceKeepsTheAddressTheRegistrySends() throws Exception {
        // Only the id string is given; the other two constructor arguments stay null, and neither
        // test needs them.
        MetadataDeviceRegistry registry = new MetadataDeviceRegistry("metadata-1", null, null);
        registry.applyResponse(DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
                .addDevice(DIRREGISTRY$DeviceInfoForPlacement.newBuilder().setDeviceId(7).setServiceUuid("data-1")
                        .addNetworkEndpoint(DIRDATAMODEL$NetworkEndpoint.newBuilder().setIpAddress("10.0.0.7")))
                .build(), true);

        // getByName on a literal IP address only parses it, so the expected value needs no name
        // lookup.
        assertEquals(InetAddress.getByName("10.0.0.7"), registry.getDeviceTable().getDevice(7).getPrimaryAddress());
    }

    @Test
    void laterResponseChangesOnlyTheDevicesItNames() {
        MetadataDeviceRegistry registry = new MetadataDeviceRegistry("metadata-1", null, null);
        registry.applyResponse(DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
                .addDevice(DIRREGISTRY$DeviceInfoForPlacement.newBuilder().setDeviceId(2).setServiceUuid("data-1"))
                .addDevice(DIRREGISTRY$DeviceInfoForPlacement.newBuilder().setDeviceId(3).setServiceUuid("data-1"))
                .addDevice(DIRREGISTRY$DeviceInfoForPlacement.newBuilder().setDeviceId(4).setServiceUuid("data-2"))
                .build(), true);

        // the device switched to DRAIN, then one that no longer holds data
        registry.applyResponse(DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
                .addDevice(DIRREGISTRY$DeviceInfoForPlacement.newBuilder().setDeviceId(3).setServiceUuid("data-1")
                        .setMode(DIRDATAMODEL$StorageDevice$Status.DRAIN))
                .build(), false);
        registry.applyResponse(DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
                .setDeviceIdWithoutDataContent(4).build(), false);

        // Device 2 is absent from both later responses, so it must still be present, exactly once.
        assertEquals(1, registry.getDeviceTable().getAllDevices().stream()
                .filter(d -> d.getDeviceRef().getDeviceId() == 2).count());
        assertEquals(DIRDATAMODEL$StorageDevice$Status.DRAIN, registry.getDeviceTable().getDevice(3).getDeviceStatus());
        // Device 4 is searched through getAllDevices rather than getDevice, so its absence shows
        // up as null.
        assertNull(registry.getDeviceTable().getAllDevices().stream()
                .filter(d -> d.getDeviceRef().getDeviceId() == 4).findAny().orElse(null));
        // Two entries remain: devices 2 and 3, once device 4 is gone.
        assertEquals(2, registry.getDeviceIndex().size());
    }
}

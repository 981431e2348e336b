package com.peldavik.metadata.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRREGISTRY$DeviceInfoForPlacement;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementResponse;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** A device from the registry's stream keeps its service's address (system.physical_layout names its host). */
class MetadataDeviceRegistryTest {

    @Test
    void deviceKeepsTheAddressTheRegistrySends() throws Exception {
        MetadataDeviceRegistry registry = new MetadataDeviceRegistry("metadata-1", null, null);
        registry.applyResponse(DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
                .addDevice(DIRREGISTRY$DeviceInfoForPlacement.newBuilder().setDeviceId(7).setServiceUuid("data-1")
                        .addNetworkEndpoint(DIRDATAMODEL$NetworkEndpoint.newBuilder().setIpAddress("10.0.0.7")))
                .build(), true);

        assertEquals(InetAddress.getByName("10.0.0.7"), registry.getDeviceTable().getDevice(7).getPrimaryAddress());
    }
}

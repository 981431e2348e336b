/*
 * Tests that DeviceInfoCallback, fed the resolved endpoints of its device through
 * UuidResolveCallback, hands its result handler a DeviceInfo whose primary address is the
 * endpoint's host.
 */
package com.peldavik.d.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.rpc.ClientTarget;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A device resolved to its service's "host:port" endpoint keeps that host as its address. */
class DeviceInfoCallbackTest {
    @Test
    void resolvedEndpointGivesTheDeviceItsHost() throws Exception {
        List<DeviceInfo> devices = new ArrayList<>();
        // Collects each delivered DeviceInfo; if none arrives, devices.get(0) below throws
        // IndexOutOfBoundsException.
        DeviceInfoCallback info = new DeviceInfoCallback(null, new ResultHandler<DeviceInfo, Object>() {
            @Override
            public void onResult(DeviceInfo device) {
                devices.add(device);
            }
        }, DIRREGISTRY$StorageDeviceState$Content.newBuilder().setServiceUuid("data-2").build(),
                new ConfigHelper(4, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE),
                DIRREGISTRY$StorageDeviceState.getDefaultInstance());

        new UuidResolveCallback(null, info, "storage_device:4").succeed(
                List.of(new ClientTarget("storage_device:4", new InetSocketAddress("127.0.0.1", 34641), false)));

        // Only the host is compared; the port 34641 plays no part in the primary address.
        assertEquals(InetAddress.getByName("127.0.0.1"), devices.get(0).getPrimaryAddress());
    }
}

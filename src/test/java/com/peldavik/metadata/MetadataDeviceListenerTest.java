package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A device found already ONLINE is activated (its volumes open), as a later change to ONLINE is. */
class MetadataDeviceListenerTest {
    static final List<String> seen = new ArrayList<>();

    static class Recording extends MetadataService {
        Recording() throws Exception {
            super(null, null); // never run: the instance is allocated without a constructor
        }

        @Override
        protected void onDeviceStatusChange(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
            seen.add(deviceId + " " + status);
        }
    }

    @Test
    void deviceFoundOnlineIsActivated() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        MetadataService service = (MetadataService) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, Recording.class);
        // addDevice logs the failure of its own (unset) parts and goes on
        new MetadataDeviceListener(service).onDeviceAdded(
                new DeviceDescriptor(7, "/nonexistent", null, null, null, null, null, null),
                DIRDATAMODEL$StorageDevice$Status.ONLINE);
        assertEquals(List.of("7 ONLINE"), seen);
    }
}

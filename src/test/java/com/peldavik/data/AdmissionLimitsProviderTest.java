/*
 * Tests AdmissionLimitsProvider, which maps a resource name of the form "storage_device:<id>" and
 * a priority to admission limits chosen by the hardware type registered for that device.
 */
package com.peldavik.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.rpc.admission.AdmissionLimits;

import org.junit.jupiter.api.Test;

/** The data service throttles requests per storage device by the device's hardware type. */
class AdmissionLimitsProviderTest {
    @Test
    void limitsFollowHardwareTypeAndPriority() {
        AdmissionLimitsProvider limits = new AdmissionLimitsProvider();
        limits.registerDevice(1, DIRREGISTRY$DeviceHardwareType.SOLID_STATE_DISK_NVME);
        limits.registerDevice(2, DIRREGISTRY$DeviceHardwareType.UNKNOWN);

        // At priority 0 an NVMe device gets 5000 pending requests and a 6 GiB buffer (6L << 30 =
        // 6,442,450,944 bytes).
        AdmissionLimits nvme = limits.resolveLimits("storage_device:1", 0);
        assertEquals(5000, nvme.getMaxPendingRequests());
        assertEquals(6L << 30, nvme.getMaxBufferUsage());
        AdmissionLimits other = limits.resolveLimits("storage_device:2", 0);
        assertEquals(200, other.getMaxPendingRequests(), "any other type gets the HDD limits");
        // At priority -1 even the NVMe device drops to 16 pending requests and 64 MiB (64L << 20 =
        // 67,108,864 bytes).
        AdmissionLimits low = limits.resolveLimits("storage_device:1", -1);
        assertEquals(16, low.getMaxPendingRequests(), "low priority: low limits whatever the type");
        assertEquals(64L << 20, low.getMaxBufferUsage());

        // A resource that is not a storage device yields null, while a storage device never
        // registered, id 3, throws IllegalArgumentException.
        assertNull(limits.resolveLimits("registry:", 0), "only storage devices are limited");
        assertThrows(IllegalArgumentException.class, () -> limits.resolveLimits("storage_device:3", 0));
    }
}

/*
 * Chooses admission limits, meaning a cap on pending requests and a cap on buffered bytes, for a
 * storage device target based on the hardware type recorded for that device. registerDevice must
 * run for a device before resolveLimits sees a target naming it; otherwise resolveLimits throws.
 * Targets outside the storage_device: namespace get null. Negative priorities get the small
 * low-priority limits whatever the device type.
 */
package com.peldavik.data;

import com.google.common.collect.Maps;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.rpc.admission.AdmissionLimits;
import com.peldavik.rpc.admission.AdmissionPolicy;
import com.peldavik.rpc.admission.FixedAdmissionLimits;

import java.util.Map;

/**
 * Returns limits depending on the device type.
 *
 */
class AdmissionLimitsProvider
        implements AdmissionPolicy {

    // Limit pending requests.
    private final static IntegerConstant maxPendingRequestsNvme = new IntegerConstant("rpc.admission.maxTargetPendingRequestsNVME", 5000);
    private final static IntegerConstant maxPendingRequestsSsd = new IntegerConstant("rpc.admission.maxTargetPendingRequestsSSD", 5000);
    private final static IntegerConstant maxPendingRequestsHdd = new IntegerConstant("rpc.admission.maxTargetPendingRequestsHDD", 200);
    private final static IntegerConstant maxPendingRequestsLow = new IntegerConstant("rpc.admission.maxTargetPendingRequestsLow", 16);

    // Limit buffer usage.
    private final static LongConstant maxBufferUsageNvme = new LongConstant("rpc.admission.maxTargetBufferUsageBytesNVME", 6L * 1024 * 1024 * 1024 /* 6GiB */);
    /**
     * The L suffix keeps these products in long arithmetic; 6 * 1024^3 = 6,442,450,944 would
     * overflow an int, while the 64 MiB default (67,108,864) still fits one.
     */
    private final static LongConstant maxBufferUsageSsd = new LongConstant("rpc.admission.maxTargetBufferUsageBytesSSD", 600L * 1024 * 1024 /* 600 MiB */);
    private final static LongConstant maxBufferUsageHdd = new LongConstant("rpc.admission.maxTargetBufferUsageBytesHDD", 200L * 1024 * 1024 /* 200MiB */);
    private final static LongConstant maxBufferUsage = new LongConstant("rpc.admission.maxTargetBufferUsageBytes", 64 * 1024 * 1024 /* 64MiB */);
    /**
     * A concurrent map lets registrations and limit lookups run on different threads without
     * external locking.
     */
    private final Map<String, DIRREGISTRY$DeviceHardwareType> deviceTypes = Maps.newConcurrentMap();

    public AdmissionLimitsProvider() {

    }

    /**
     * The key is the decimal text of the id, so device 42 is stored as "42". Registering the same
     * id again replaces the earlier type.
     */
    public void registerDevice(long deviceIdInt, DIRREGISTRY$DeviceHardwareType type) {
        this.deviceTypes.put(Long.toString(deviceIdInt), type);
    }

    @Override
    public AdmissionLimits resolveLimits(String targetId, int priority) {
        if (targetId.startsWith("storage_device:")) {
            // The lookup succeeds only when extractDeviceId yields the same decimal text that
            // registerDevice stored.
            String deviceIdInt = ServiceUuids.extractDeviceId(targetId);
            DIRREGISTRY$DeviceHardwareType type = this.deviceTypes.get(deviceIdInt);
            // An unregistered device is an error here rather than a fallback to default limits.
            if (type == null)
                throw new IllegalArgumentException("Target " + targetId + " not known");

            // Priority is checked before device type, so a priority of -1 on an NVMe device still
            // gets 16 pending requests and 64 MiB.
            if (priority < 0) {
                return new FixedAdmissionLimits(maxPendingRequestsLow.get(), maxBufferUsage.get());
            } else {
                switch (type) {
                    case SOLID_STATE_DISK_NVME: {
                        return new FixedAdmissionLimits(maxPendingRequestsNvme.get(),
                                maxBufferUsageNvme.get());
                    }
                    case SOLID_STATE_DISK: {
                        return new FixedAdmissionLimits(maxPendingRequestsSsd.get(),
                                maxBufferUsageSsd.get());
                    }
                    // HDD and any other hardware type not matched above share the HDD limits of
                    // 200 requests and 200 MiB.
                    default: {
                        return new FixedAdmissionLimits(maxPendingRequestsHdd.get(),
                                maxBufferUsageHdd.get());
                    }
                }
            }
        }
        // Null is returned for every target id that lacks the storage_device: prefix.
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}

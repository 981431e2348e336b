package com.peldavik.common.capacity.policy;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;

/**
 * How much capacity a device must keep free, by its hardware type (rotating disks, SSDs, NVMe).
 * A device with less free space than its minimum takes no new data.
 */
public class CapacityPolicy {
    private long minFreeHdd;
    private long minFreeSsd;
    private long minFreeNvme;

    /** No minimum for any device type. */
    public CapacityPolicy withDefaults() {
        return withMinFreeCapacity(0, 0, 0);
    }

    public CapacityPolicy withMinFreeCapacity(long hddBytes, long ssdBytes, long nvmeBytes) {
        this.minFreeHdd = hddBytes;
        this.minFreeSsd = ssdBytes;
        this.minFreeNvme = nvmeBytes;
        return this;
    }

    /** Unknown hardware types keep the rotating disks' minimum. */
    public long getMinFreeCapacity(DIRREGISTRY$DeviceHardwareType type) {
        switch (type) {
            case SOLID_STATE_DISK:
                return minFreeSsd;
            case SOLID_STATE_DISK_NVME:
                return minFreeNvme;
            default:
                return minFreeHdd;
        }
    }

    public boolean hasEnoughFreeCapacity(DIRREGISTRY$DeviceHardwareType type, long freeBytes) {
        return freeBytes >= getMinFreeCapacity(type);
    }
}

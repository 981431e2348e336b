/*
 * Maps a device's hardware type to a device class once, in the constructor. Per-class settings are
 * then read from named constants: stage thread count, buffer size and concurrent object loads.
 * Each getter calls the constant's get on every call, so it returns whatever the constant yields
 * at that moment.
 */
package com.peldavik.data.ondisk;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.GlobalTypes$DeviceClass;

/** Settings of one data device, derived from its hardware type. */
public class DeviceConfig {
    /**
     * NVMe devices are not HDD, so they take the SSD core count.
     */
    private static final IntegerConstant hddCores = new IntegerConstant("data.device.hdd.cores", 1);
    private static final IntegerConstant ssdCores = new IntegerConstant("data.device.ssd.cores", 2);
    /**
     * 64L << 20 is 64 MiB, and every device class uses this same value.
     */
    private static final LongConstant bufferBytes =
            new LongConstant("data.device.bufferBytes", 64L << 20);
    private static final IntegerConstant hddLoadLimit =
            new IntegerConstant("data.objectloader.hdd.loadsPerDevice", 2);
    private static final IntegerConstant ssdLoadLimit =
            new IntegerConstant("data.objectloader.ssd.loadsPerDevice", 8);

    private final long deviceId;
    private final GlobalTypes$DeviceClass deviceClass;

    public DeviceConfig(long deviceId, DIRREGISTRY$DeviceHardwareType hardwareType) {
        this.deviceId = deviceId;
        // Only the two solid-state hardware types are matched here. Every other type, including
        // unlisted ones, becomes HDD.
        if (hardwareType == DIRREGISTRY$DeviceHardwareType.SOLID_STATE_DISK_NVME) {
            this.deviceClass = GlobalTypes$DeviceClass.NVME;
        } else if (hardwareType == DIRREGISTRY$DeviceHardwareType.SOLID_STATE_DISK) {
            this.deviceClass = GlobalTypes$DeviceClass.SSD;
        } else {
            this.deviceClass = GlobalTypes$DeviceClass.HDD;
        }
    }

    /** The time devices go by, in milliseconds. */
    public static long currentTime() {
        return TimeSync.getMillis();
    }

    public long getDeviceId() {
        return deviceId;
    }

    public GlobalTypes$DeviceClass getDeviceClass() {
        return deviceClass;
    }

    /** Metric label of the device class, e.g. "device-class=ssd". */
    public String getMetricQualifier() {
        // For an NVMe device this gives "device-class=nvme".
        return "device-class=" + deviceClass.name().toLowerCase();
    }

    /** Cores the device's stage scheduler runs on. */
    public int getThreadCount() {
        return deviceClass == GlobalTypes$DeviceClass.HDD ? hddCores.get() : ssdCores.get();
    }

    public long getBufferBytes() {
        return bufferBytes.get();
    }

    /** Objects loaded concurrently onto this device in the given replication mode. */
    public int limitFor(ReplicationMode mode) {
        // HDD devices take the hdd value, given as 2, and SSD and NVMe devices take the ssd value,
        // given as 8.
        return deviceClass == GlobalTypes$DeviceClass.HDD ? hddLoadLimit.get() : ssdLoadLimit.get();
    }
}

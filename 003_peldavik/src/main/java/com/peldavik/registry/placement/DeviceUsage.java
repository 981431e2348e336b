package com.peldavik.registry.placement;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.devices.DeviceInfo;

/** The utilization of a device to account in the volume placement algorithm. */
class DeviceUsage {
    private final DeviceInfo device;
    /**
     * Starts from the device's reported usage and then tracks simulated changes. These are not
     * written back to the DeviceInfo.
     */
    private long usedBytes;

    /**
     * Creates a new device model to use in the placement algorithm.
     */
    public DeviceUsage(DeviceInfo device) {
        this.device = device;
        usedBytes = device.getUsedBytes();
    }

    public DeviceInfo getDevice() {
        return device;
    }

    /** The endpoint's local ID. */
    public long getDeviceId() {
        return device.getDeviceRef().getDeviceId();
    }

    /** The device's service UUID. */
    public ServiceUuid getServiceId() {
        return device.getEndpoint();
    }

    /** Returns the device's storage capacity in bytes. */
    public long getCapacityBytes() {
        return device.getCapacity();
    }

    /** Returns the device's used storage in bytes, including accounted changes. */
    public long getUsedBytes() {
        return usedBytes;
    }

    /** Returns the device's free storage in bytes. */
    public long getFreeBytes() {
        // Capacity is read from the device while usage is local. The result goes negative once
        // simulated usage exceeds capacity.
        return getCapacityBytes() - getUsedBytes();
    }

    /**
     * Increments the device's used storage by the given number of bytes.
     */
    public void addUsedBytes(long bytes) {
        this.usedBytes += bytes;
    }

    /**
     * Decrements the device's used storage by the given number of bytes.
     */
    public void removeUsedBytes(long bytes) {
        // Nothing stops usage from going below zero.
        this.usedBytes -= bytes;
    }

    /** Returns the device's current utilization, or zero if the capacity is not positive. */
    public double getUtilization() {
        return computeUtilization(getUsedBytes());
    }

    /**
     * Example: 300 bytes on a 1000-byte device gives 0.3. A capacity of 0 or less gives 0.0
     * instead of dividing by it.
     */
    public double computeUtilization(long simulatedUsedBytes) {
        long capacity = device.getCapacity();
        return capacity > 0 ? (double) simulatedUsedBytes / capacity : 0.0;
    }

    @Override
    public String toString() {
        return device.toString() + " @ " + usedBytes + "B usage. (" + getUtilization() + ")";
    }
}

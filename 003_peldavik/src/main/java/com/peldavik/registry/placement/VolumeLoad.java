package com.peldavik.registry.placement;

/**
 * A volume replica on a device together with the load that is still to arrive there, both as a
 * share of the device's capacity.
 */
class VolumeLoad {
    private final VolumePlacement volume;
    private final DeviceUsage device;
    private final double pendingLoad;

    VolumeLoad(VolumePlacement volume, DeviceUsage device, double pendingLoad) {
        this.volume = volume;
        this.device = device;
        this.pendingLoad = pendingLoad;
    }

    VolumePlacement getVolume() {
        return volume;
    }

    DeviceUsage getDevice() {
        return device;
    }

    /** The device's utilization as accounted now. */
    double getCurrentUtilization() {
        return device.getUtilization();
    }

    /** The share of the device's capacity still to be taken up, e.g. by a running move. */
    double getPendingLoad() {
        return pendingLoad;
    }

    @Override
    public String toString() {
        return volume.getVolumeUuid() + " on " + device + " (pending " + pendingLoad + ")";
    }
}

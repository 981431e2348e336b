package com.peldavik.metadata.layout;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.placement.selection.DeviceSelectorFactory;
import com.peldavik.maintenance.DistributionSchemas;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfigurationOrBuilder;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The devices a file's layout already uses, seen from the segment being placed: the devices of
 * the file (constructor) and those of the segment at the current offset. For erasure coding they
 * are ruled out (stripes need devices of their own); for replication they are only avoided when
 * other devices are available.
 */
public class PlacementContext {

    private final DeviceSelectorFactory selectorFactory;
    private final Set<Long> layoutDevices = new HashSet<>();
    private final Set<Long> offsetDevices = new HashSet<>();
    private long currentOffset = -1;
    private VOLUMECONFIGURATION$PlacementConfigurationOrBuilder placementConfig;
    private boolean erasureCoded;

    public PlacementContext(DeviceSelectorFactory selectorFactory, List<DeviceInfo> devices) {
        this.selectorFactory = selectorFactory;
        for (DeviceInfo device : devices) {
            layoutDevices.add(device.getDeviceRef().getDeviceId());
        }
    }

    public void configure(VOLUMECONFIGURATION$PlacementConfigurationOrBuilder placementConfig,
            FILEDATAMODEL$DistributionSchema distribution) {
        this.placementConfig = placementConfig;
        this.erasureCoded = DistributionSchemas.isReedSolomon(distribution);
    }

    /** Moves to the segment at the offset, whose devices are the given ones. */
    public void setOffsetExclusions(long offset, Collection<? extends Object> devices) {
        currentOffset = offset;
        offsetDevices.clear();
        for (Object device : devices) {
            offsetDevices.add(((DeviceInfo) device).getDeviceRef().getDeviceId());
        }
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    /** True if the device may not take a replica of this segment (erasure coding). */
    boolean isExcluded(DeviceInfo device) {
        return erasureCoded && isUsed(device);
    }

    /** True if the file or the current segment already uses the device. */
    boolean isUsed(DeviceInfo device) {
        long id = device.getDeviceRef().getDeviceId();
        return layoutDevices.contains(id) || offsetDevices.contains(id);
    }

    VOLUMECONFIGURATION$PlacementConfigurationOrBuilder getPlacementConfiguration() {
        return placementConfig;
    }

    DeviceSelectorFactory getSelectorFactory() {
        return selectorFactory;
    }

    @Override
    public String toString() {
        return "PlacementContext(offset " + currentOffset + ", file devices " + layoutDevices + ", segment devices "
                + offsetDevices + (erasureCoded ? ", erasure coded" : "") + ")";
    }
}

package com.peldavik.maintenance.placement;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;

import java.util.HashSet;
import java.util.Set;

/**
 * What a placement task may touch, from its descriptor: the files of the volumes it is restricted
 * to (all volumes when it names none), and no new replica on the devices it works on.
 */
public class PlacementConstraints {

    private final Set<String> volumes;
    private final Set<Long> devices;

    public PlacementConstraints(MAINTENANCEDATAMODEL$TaskDescriptor descriptor) {
        this.volumes = new HashSet<>(descriptor.getRestrictToVolumesList());
        this.devices = new HashSet<>(descriptor.getRestrictToDevicesList());
    }

    public boolean allowsVolume(String volumeId) {
        return volumes.isEmpty() || volumes.contains(volumeId);
    }

    public boolean allowsTarget(long deviceId) {
        return !devices.contains(deviceId);
    }

}

package com.peldavik.common.placement.selection;

import com.peldavik.common.devices.DeviceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which devices may take new replicas. withDefaults() admits online devices with
 * capacity that are not leaving and keep at least 5 % free space; tags and excluded devices
 * narrow that down.
 */
public class DeviceFilterBuilder {

    static final float DEFAULT_MIN_FREE_RATIO = 0.05f;

    private boolean defaults;
    private float minFreeRatio;
    private final Set<String> requiredTags = new HashSet<>();
    private final Set<String> forbiddenTags = new HashSet<>();
    private Set<Long> excludedDevices = Collections.emptySet();

    public DeviceFilterBuilder withDefaults() {
        defaults = true;
        minFreeRatio = DEFAULT_MIN_FREE_RATIO;
        return this;
    }

    /** Devices must carry all of these tags. */
    public DeviceFilterBuilder requiringTags(Collection<String> tags) {
        requiredTags.addAll(tags);
        return this;
    }

    /** Devices must carry none of these tags. */
    public DeviceFilterBuilder forbiddingTags(Collection<String> tags) {
        forbiddenTags.addAll(tags);
        return this;
    }

    /** Devices with these ids are not admitted. */
    public DeviceFilterBuilder excludingDevices(Set<Long> deviceIds) {
        excludedDevices = deviceIds == null ? Collections.<Long>emptySet() : deviceIds;
        return this;
    }

    /** The share of its capacity a device must have free, e.g. 0.1 for 10 %. */
    public DeviceFilterBuilder setMinFreeRatio(float ratio) {
        minFreeRatio = ratio;
        return this;
    }

    public boolean accepts(DeviceInfo device) {
        if (defaults && (!device.isOnline() || device.isLeaving() || !device.hasCapacity())) {
            return false;
        }
        if (minFreeRatio > 0 && device.hasCapacity()
                && device.getFreeBytes() < (long) (device.getCapacity() * (double) minFreeRatio)) {
            return false;
        }
        if (excludedDevices.contains(device.getDeviceRef().getDeviceId())) {
            return false;
        }
        return device.getTags().containsAll(requiredTags) && !device.hasAnyTag(forbiddenTags);
    }

    @Override
    public String toString() {
        return "DeviceFilter(" + (defaults ? "defaults, " : "") + "min free " + minFreeRatio + ", required "
                + requiredTags + ", forbidden " + forbiddenTags + ", excluded " + excludedDevices + ")";
    }
}

/*
 * A value object pairing a CorrectionType with a device id. Equality and hashing cover both
 * fields, which lets CorrectionList.normalize find duplicates and remove an opposite correction by
 * building a new instance.
 */
package com.peldavik.common.placement;

import java.util.Objects;

/** One change to a replica set: a correction type on a device. */
public class PlacementCorrection {

    private final CorrectionType type;
    private final long deviceId;

    public PlacementCorrection(CorrectionType type, long deviceId) {
        this.type = type;
        this.deviceId = deviceId;
    }

    public CorrectionType getType() {
        return type;
    }

    public long getTargetDeviceId() {
        return deviceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlacementCorrection && ((PlacementCorrection) o).type == type
                && ((PlacementCorrection) o).deviceId == deviceId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so instances work as hash keys.
        return Objects.hash(type, deviceId);
    }

    @Override
    public String toString() {
        return type + " " + deviceId;
    }
}

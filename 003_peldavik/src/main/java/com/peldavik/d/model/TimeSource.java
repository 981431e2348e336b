package com.peldavik.d.model;

/**
 * Publishes when the contents of devices were last seen available, as the device availability
 * metric, by the content's descriptors (device id and type).
 */
final class TimeSource {

    private TimeSource() {
    }

    static void updateLastAvailable(String[] descriptors, long timestampMs) {
        DeviceContentInfo.availabilityMetric.forLabel(String.join(",", descriptors)).set(timestampMs);
    }
}

package com.peldavik.data.storage.metrics;

import com.peldavik.foundation.scheduler.TimerProvider;

/**
 * The metric labels of one storage device ("device-id=<id>,<device qualifier>"); the device's
 * scheduler takes its timers from here.
 */
public class DeviceMetrics implements TimerProvider {
    private final String deviceName;
    private final String labels;

    public DeviceMetrics(String deviceName, String labels) {
        this.deviceName = deviceName;
        this.labels = labels;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLabels() {
        return labels;
    }
}

package com.peldavik.devicehealth;

import com.peldavik.alert.SmartSensorParams;
import com.peldavik.monitoring.reader.MetricReader;
import com.peldavik.instrumentation.metric.MetricSource;

/**
 * Reports a device whose SMART data shows it failing: its reallocated, pending and offline
 * uncorrectable sectors together reach the threshold the SMART failure alert uses.
 */
class SmartHealthCheck implements ErrorCheck {
    private static final String[] FAILING_SECTOR_METRICS = {
        "/device/smart/reallocated_sector_ct",
        "/device/smart/current_pending_sector",
        "/device/smart/offline_uncorrectable"};

    private final MetricReader[] readers = new MetricReader[FAILING_SECTOR_METRICS.length];

    SmartHealthCheck(MetricSource registry) {
        for (int i = 0; i < readers.length; i++) {
            readers[i] = new MetricReader(registry.getMetric(FAILING_SECTOR_METRICS[i], "device-id"));
            registry.register(readers[i]);
        }
    }

    @Override
    public String getErrorMessage(String deviceKey) {
        long sectors = 0;
        for (MetricReader reader : readers) {
            sectors += reader.getValue(deviceKey, ErrorThresholdCheck.ZERO).longValue();
        }
        // A threshold of 0 or less turns the check off.
        final long threshold = SmartSensorParams.FAILURE_THRESHOLD.get();
        if (threshold <= 0 || sectors < threshold) {
            return null;
        }
        return "SMART failing sectors (" + sectors + ") exceeds threshold (" + threshold + ").";
    }
}

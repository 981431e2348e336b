/*
 * Declares the volume file-placement-error alert, whose instances are NoSuitableDeviceSensor
 * objects reading the MetricSource given here. evaluate only calls the instance's runChecks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FilePlacementErrorsAlert implements Sensor {
    /**
     * NoSuitableDeviceSensor uses this as its MetricRate window in seconds: 600 s, or ten minutes.
     */
    public static final long THRESHOLD_SECONDS = 600L;
    public static final String IDENTIFIER = "volume.file_placement_errors";
    private final MetricSource context;

    public FilePlacementErrorsAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List parameters) {
        // Parameters are passed through unchanged; NoSuitableDeviceSensor rejects any non-empty
        // list.
        return new NoSuitableDeviceSensor(this, context, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on volumes with failed file placements.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check the volume's placement restrictions and the device tags/availability.";
    }

    @Override
    public String getMessage() {
        return "Volume %(volume-uuid)s can no longer create files, because there are not enough suitable devices.";
    }
}

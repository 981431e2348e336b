/*
 * Sensor template for the clock-drift alert: createInstance builds a ClockSyncCheck over the
 * shared MetricSource, and evaluate just runs that instance's checks. The drift bound lives here
 * as a package-visible constant that ClockSyncCheck also reads.
 */
package com.peldavik.alert;

import com.peldavik.constants.TimeConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sensor that alerts whenever the clock of one of the service local time sources differs
 * drastically from the system time of the Registry server.
 */
public class ClockSyncSensor implements Sensor {

    /**
     * Named time constant created with 50 milliseconds; ClockSyncCheck compares against its
     * getInMs() value and getMessage prints it.
     */
    static final TimeConstant clockSyncMaxDiff = new TimeConstant(
            "monitoring.serviceClockSyncSensor.maxLocalGlobalDiff", 50,
            TimeUnit.MILLISECONDS);

    public static final String clockOutOfSyncId = "service.clock_out_of_sync";

    private final MetricSource config;

    public ClockSyncSensor(MetricSource config) {
        this.config = config;
    }

    @Override
    public SensorInstance createInstance(List<String> parameters) {
        return new ClockSyncCheck(this, config, parameters);
    }

    @Override
    public void evaluate(SensorInstance instance) {
        instance.runChecks();
    }

    @Override
    public String getIdentifier() {
        return clockOutOfSyncId;
    }

    @Override
    public String getDescription() {
        return "Alert on difference between service's local clock and system clock of the " +
                "Registry server";
    }

    @Override
    public String getSuggestedAction() {
        return "Please check the status of the NTP services on your machines.";
    }

    @Override
    public String getMessage() {
        // The bound is concatenated on each call, so with 50 ms the text reads "differs more than
        // 50 ms from the registry clock". %(service-uuid)s has the same name as the label the
        // check keys its metrics by.
        return "Service %(service-uuid)s reported a local clock that differs more than " +
                clockSyncMaxDiff.getInMs() + " ms from the registry clock. Please check for " +
                "proper clock synchronization on all machines.";
    }
}

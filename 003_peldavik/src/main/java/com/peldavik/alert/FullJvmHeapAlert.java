/*
 * Describes the full JVM heap alert and creates FullJvmHeapRule instances bound to the shared
 * MetricSource. evaluate delegates to runChecks. THRESHOLD is read in two places: here to build
 * the message, and in FullJvmHeapRule for the comparison.
 */
package com.peldavik.alert;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FullJvmHeapAlert implements Sensor {

    /**
     * Defaults to 0.99 under the key monitoring.serviceFullJvmHeapSensor.threshold. It is
     * package-private so that FullJvmHeapRule can read it.
     */
    final static DoubleConstant THRESHOLD = new DoubleConstant(
            "monitoring.serviceFullJvmHeapSensor.threshold", 0.99);

    public static final String FULL_JVM_HEAP_ID = "service.full_jvm_heap";

    private final MetricSource context;

    public FullJvmHeapAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new FullJvmHeapRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return FULL_JVM_HEAP_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on a service's heap becoming full.";
    }

    @Override
    public String getSuggestedAction() {
        return "If you suspect too-low memory settings, increase the service's maximum heap size in /etc/default/peldavik in 2GB steps.";
    }

    @Override
    public String getMessage() {
        // The int cast truncates the percentage: 0.99 gives 99, and 0.955 gives 95.
        return "Service %(service-uuid)s reported a JVM heap using more than "
                + (int) (THRESHOLD.get() * 100) + "% of its configured MAX_MEM_... memory.";
    }

}

/*
 * Describes the alert for mirrored volumes that cannot reach their source. createInstance builds
 * an AsyncReplicationConnectedCheck from the shared MetricSource and the parameters, and evaluate
 * hands the instance to its runChecks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class UnreachableVolumesAlert implements Sensor {

    public static final String UNREACHABLE_VOLUMES_ID = "async_replication.unreachable_volumes";

    private final MetricSource context;

    public UnreachableVolumesAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        // Unlike most alerts shown here, the instance class does not follow the Alert/Rule naming,
        // so look for AsyncReplicationConnectedCheck when changing the check logic.
        return new AsyncReplicationConnectedCheck(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return UNREACHABLE_VOLUMES_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on mirrored volumes which are not connected.";
    }

    @Override
    public String getSuggestedAction() {
        return "Check if the source (local volume or remote cluster) "
                + "for volume mirroring is healthy and reachable.";
    }

    @Override
    public String getMessage() {
        return "Mirrored volume %(volume-uuid)s cannot connect to source.";
    }

}

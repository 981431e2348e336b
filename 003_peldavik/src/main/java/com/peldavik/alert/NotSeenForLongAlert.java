/*
 * Describes the alert for services that have not been seen for a configured time, and creates
 * ServiceNotSeenRule instances from the shared MetricSource and the parameter list. evaluate hands
 * each instance to its own runChecks. No method here reads HYSTERESIS, and the %(0)t placeholder
 * in the texts stands for the first rule parameter.
 */
package com.peldavik.alert;

import com.peldavik.constants.TimeConstant;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotSeenForLongAlert implements Sensor {

    public static final String NOT_SEEN_ID = "service.not_seen_for_long";
    /**
     * Can be changed under its key and defaults to 5 minutes. It is package-private, so it is
     * visible to other classes in com.peldavik.alert.
     */
    static final TimeConstant HYSTERESIS = new TimeConstant("sensor.service.not_seen_for_long.uptime_hysteresis", 5L,
            TimeUnit.MINUTES);

    private final MetricSource context;

    public NotSeenForLongAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new ServiceNotSeenRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return NOT_SEEN_ID;
    }

    @Override
    public String getDescription() {
        return "Alert on services that have not been seen for %(0)t.";
    }

    @Override
    public String getSuggestedAction() {
        return "Wait for the service to be deregistered automatically, or deregister the service in the Services tab.";
    }

    @Override
    public String getMessage() {
        // The description and the message both print %(0)t, so they report the same configured
        // duration.
        return "Service %(service-uuid)s has not been seen for at least %(0)t.";
    }

}

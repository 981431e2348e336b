package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Violation for every service (by service-uuid) whose last heartbeat report is older than the
 * single parameter, a time in seconds. Reports younger than {@link NotSeenForLongAlert#HYSTERESIS}
 * past the threshold are not yet counted, so a service restarting right at the limit does not
 * flap.
 */
class ServiceNotSeenRule extends AbstractAlertSensor {

    ServiceNotSeenRule(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);
        Preconditions.checkArgument(params.size() == 1);
        long thresholdMs = Long.parseLong(params.get(0).trim()) * 1000L;
        register(new NotSeenSince(metricSource.getMetric("/service/heartbeat_delay",
                serviceUuidParam), thresholdMs));
    }

    /** The values of the source last reported more than thresholdMs ago, valued by their age. */
    static final class NotSeenSince implements Expression {
        private final Expression source;
        private final long thresholdMs;

        NotSeenSince(Expression source, long thresholdMs) {
            this.source = source;
            this.thresholdMs = thresholdMs;
        }

        @Override
        public Map<String, MetricValue> compute() {
            long now = TimeSync.getMillis();
            long limit = thresholdMs + NotSeenForLongAlert.HYSTERESIS.getInMs();
            Map<String, MetricValue> result = new LinkedHashMap<>();
            for (Map.Entry<String, MetricValue> e : source.compute().entrySet()) {
                long age = now - e.getValue().getTimestamp();
                if (e.getValue().getTimestamp() > 0 && age > limit) {
                    result.put(e.getKey(), e.getValue().withValue((double) age));
                }
            }
            return result;
        }

        @Override
        public void appendTo(StringBuilder sb) {
            sb.append("age(");
            source.appendTo(sb);
            sb.append(") > ").append(thresholdMs).append("ms");
        }
    }
}

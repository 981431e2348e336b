/*
 * Registers a comparison that holds when a service's uptime is smaller than one parameter given in
 * seconds. The uptime is derived from the global_starttime_millis metric per service-uuid and
 * CurrentTime.NOW.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.CurrentTime;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class FrequentRestartRule extends AbstractAlertSensor {
    FrequentRestartRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.size() == 1);
        // Example: "300" becomes 300000. A service whose uptime is 120000 satisfies SMALLER, while
        // one with 400000 does not.
        final long threshold = 1000 * Long.parseLong(params.get(0));
        // uptime: current time minus the service's start time
        Expression uptime = new Arithmetic(context.getMetric(
                "/metrics/global_starttime_millis", "service-uuid"),
                CurrentTime.NOW, ArithmeticOp.REVERSE_MINUS);
        register(new Comparison(uptime, new Constant(threshold),
                ComparisonOp.SMALLER));
    }
}

/*
 * Registers a VersionCompare that holds when a service's release_version metric, keyed by
 * service-uuid, is OLDER than the version literal given as the single parameter.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.VersionCompare;
import com.peldavik.instrumentation.expression.VersionLiteral;
import com.peldavik.instrumentation.expression.VersionOp;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class OldVersionRule extends AbstractAlertSensor {

    OldVersionRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.size() == 1);
        Expression serviceVersion = context.getMetric("/service/release_version", "service-uuid");
        // The parameter text is handed to VersionLiteral as it is. A missing or extra parameter
        // has already been rejected by the check above.
        Expression literalVersion = new VersionLiteral(params.get(0));
        register(new VersionCompare(serviceVersion, literalVersion, VersionOp.OLDER));
    }

}

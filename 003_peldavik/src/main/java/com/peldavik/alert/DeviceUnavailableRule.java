/*
 * Builds the unavailable-device expression from one parameter, a timeout in seconds. The
 * availability metric, keyed by device-id, device-type and service-uuid, is grouped by device-id,
 * combined with CurrentTime.NOW through REVERSE_MINUS, and tested to be greater than the timeout.
 * That result is ANDed per device-id with devices whose status is ONLINE or DRAIN, then grouped by
 * device-id again before it is registered.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.CurrentTime;
import com.peldavik.instrumentation.expression.Grouping;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.util.List;

class DeviceUnavailableRule extends AbstractAlertSensor {

    DeviceUnavailableRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.size() == 1);
        // The parameter is multiplied by 1000, so "900" becomes 900000 for the comparison below.
        // Non-numeric text throws NumberFormatException.
        final long timeoutMs = 1000 * Long.parseLong(params.get(0));
        Expression deviceNodes = StatusMatch
                .anyOf(context.getMetric("/registry/device/status", "device-id"),
                        DIRDATAMODEL$StorageDevice$Status.ONLINE.name(),
                        DIRDATAMODEL$StorageDevice$Status.DRAIN.name());
        Grouping deviceAvailabilities = new Grouping(context.getMetric("/health_manager/device_availability",
                "device-id", "device-type", "service-uuid"), "device-id");
        // The operand order matches FrequentRestartRule's uptime: the metric comes first and
        // CurrentTime.NOW second.
        Expression inverseAvailability = new Arithmetic(
                deviceAvailabilities, CurrentTime.NOW, ArithmeticOp.REVERSE_MINUS);
        Expression longDowntime = new Comparison(inverseAvailability,
                new Constant(timeoutMs), ComparisonOp.GREATER);
        Expression longDowntimeOfOnlineDevice = new KeyedJoin(deviceNodes,
                longDowntime, "device-id", BooleanOp.AND);
        // The outer Grouping keys the registered expression by device-id alone, the same key the
        // message fills into %(device-id)s.
        register(new Grouping(longDowntimeOfOnlineDevice, "device-id"));

    }
}

/*
 * Builds the too-full expression from one parameter, a whole-number threshold. Free space per
 * device is capacity minus the sum of usage and object loader bytes, and it is tested to be
 * smaller than the threshold. That result is ANDed per device-id with a content-type match on "D",
 * and then with a status match on ONLINE, DRAIN or REGENERATE.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.util.List;

class DeviceTooFullRule extends AbstractAlertSensor {

    DeviceTooFullRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        Preconditions.checkArgument(params.size() == 1);
        // Long.parseLong throws NumberFormatException for text such as "10.5" or "10GB", so the
        // threshold must be a plain integer.
        long threshold = Long.parseLong(params.get(0));
        // Devices in any other state, OFFLINE for example, fall out at the outer join.
        Expression deviceNodes = StatusMatch
                .anyOf(context.getMetric("/registry/device/status", "device-id"),
                        DIRDATAMODEL$StorageDevice$Status.ONLINE.name(),
                        DIRDATAMODEL$StorageDevice$Status.DRAIN.name(),
                        DIRDATAMODEL$StorageDevice$Status.REGENERATE.name());
        Expression dataDeviceNodes = StatusMatch.anyOf(context.getMetric(
                "/registry/device/content_type", "device-id"), new String[] {
                "D" });
        // Example: capacity 1000, usage 700 and object loader bytes 250 give 1000 - 950 = 50 free.
        // With a threshold of 100, SMALLER holds.
        Expression freeSpace = new Comparison(
                new Arithmetic(context.getMetric("/device/capacity", "device-id"),
                        new Arithmetic(context.getMetric("/device/usage", "device-id"),
                                context.getMetric("/device/object_loader_bytes",
                                        "device-id"),
                                ArithmeticOp.PLUS), ArithmeticOp.MINUS),
                new Constant(threshold), ComparisonOp.SMALLER);

        Expression fullDataDevices = new KeyedJoin(
                new KeyedJoin(freeSpace, dataDeviceNodes, "device-id",
                        BooleanOp.AND), deviceNodes, "device-id", BooleanOp.AND);
        register(fullDataDevices);
    }

}

/*
 * Builds one condition from two MetricRate expressions over the same window, adds them with
 * Arithmetic and registers a Comparison of the sum against Constant.ZERO; e.g. a CRC rate of 0
 * plus a read-error rate of 0.01 gives 0.01, which is greater than zero.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricRate;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

/**
 * Violation for every device (by device-id and hostname) whose CRC error counter or whose
 * unrecovered read error counter grew within the last five minutes. Takes no parameters.
 */
class CrcIoErrorsSensor extends AbstractAlertSensor {
    /**
     * Window of both rates in seconds: 5 × 60 = 300.
     */
    private static final double PERIOD_SECONDS = 5 * 60.0;

    CrcIoErrorsSensor(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);
        // Any parameter fails this check, after the superclass has already received the list.
        Preconditions.checkArgument(params.isEmpty());
        // Both lookups pass the inherited deviceIdParam and hostnameParam, so the two rates are
        // keyed alike before they are added.
        Expression crcRate = new MetricRate(metricSource.getMetric("/osd/storage/crc_error",
                deviceIdParam, hostnameParam), PERIOD_SECONDS);
        Expression readErrorRate = new MetricRate(metricSource.getMetric(
                "/device/kernel/unrecovered_read_error", deviceIdParam, hostnameParam),
                PERIOD_SECONDS);
        register(new Comparison(new Arithmetic(crcRate, readErrorRate, ArithmeticOp.PLUS),
                Constant.ZERO, ComparisonOp.GREATER));
    }
}

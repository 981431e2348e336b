/*
 * Registers a comparison that holds when the rate of the packet_errors metric, keyed by hostname
 * and interface-name, is greater than the single parameter, an integer limit.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.TimingConstants;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricRate;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

class EthernetPacketErrorsRule extends AbstractAlertSensor {


    EthernetPacketErrorsRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);

        // Without exactly one parameter this throws IllegalArgumentException. The next line throws
        // NumberFormatException for non-integer text.
        Preconditions.checkArgument(params.size() == 1);
        final long packetLoss = Long.parseLong(params.get(0));

        // The window is ten report intervals, so a getInS() of 30 would give 300 seconds. The 10L
        // keeps the multiplication in long arithmetic.
        final long observationWindowInSeconds = TimingConstants.REPORT_INTERVAL.getInS() * 10L;

        Expression packetLossRate = new MetricRate(
                context.getMetric("/device/ifconfig/packet_errors", "hostname", "interface-name"),
                observationWindowInSeconds);

        register(new Comparison(packetLossRate,
                                new Constant(packetLoss),
                                ComparisonOp.GREATER));
    }
}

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
 * Violation for every host whose kernel log showed one of the host-wide problems (soft lockups,
 * allocation deadlocks, corrupted stacks, the OOM killer hitting Java) within the last five
 * minutes. Takes no parameters.
 */
class KernelProblemSensor extends AbstractAlertSensor {
    private static final double PERIOD_SECONDS = 5 * 60.0;

    static final String[] PROBLEM_METRICS = {
            "/kernel/soft_lockup_error",
            "/kernel/memory_allocation_deadlock_error",
            "/kernel/corrupted_stack_error",
            "/kernel/oom_killed_java_error",
    };

    KernelProblemSensor(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);
        Preconditions.checkArgument(params.isEmpty());
        Expression sum = null;
        for (String name : PROBLEM_METRICS) {
            Expression rate = new MetricRate(metricSource.getMetric(name, hostnameParam),
                    PERIOD_SECONDS);
            sum = sum == null ? rate : new Arithmetic(sum, rate, ArithmeticOp.PLUS);
        }
        register(new Comparison(sum, Constant.ZERO, ComparisonOp.GREATER));
    }
}

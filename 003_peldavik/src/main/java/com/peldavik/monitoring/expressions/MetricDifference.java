/*
 * Wraps another expression and turns each key's value into its absolute value, keeping the
 * source's key order. Keys whose value is NaN are left out. In the shown code, mode only changes
 * how the expression is written out, not what compute returns.
 */
package com.peldavik.monitoring.expressions;

import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;

import java.util.LinkedHashMap;
import java.util.Map;

/** A difference (e.g. a clock drift) per key, taken as mode says. */
public class MetricDifference implements Expression {
    private final Expression source;
    private final DifferenceMode mode;

    public MetricDifference(Expression source, DifferenceMode mode) {
        this.source = source;
        this.mode = mode;
    }

    @Override
    public Map<String, MetricValue> compute() {
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<String, MetricValue> e : source.compute().entrySet()) {
            double v = e.getValue().getDouble();
            // A NaN source value leaves its key out of the result instead of giving it a NaN
            // difference.
            if (!Double.isNaN(v)) {
                result.put(e.getKey(), e.getValue().withValue(Math.abs(v)));
            }
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        // Renders as the lower-cased mode around the source, for example "abs(" followed by the
        // source's own text and ")".
        sb.append(mode.name().toLowerCase()).append('(');
        source.appendTo(sb);
        sb.append(')');
    }
}

/*
 * Folds every value of another expression into one sum under the empty key, keeping the newest
 * timestamp among the summed values; appendTo writes it as "sum(<source>)".
 */
package com.peldavik.instrumentation.query;

import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;

import java.util.Collections;
import java.util.Map;

/** The sum of all values of an expression, under the key "". */
public class DynamicValue implements Expression {
    private final Expression source;

    public DynamicValue(Expression source) {
        this.source = source;
    }

    @Override
    public Map<String, MetricValue> compute() {
        double sum = 0;
        long latest = 0;
        for (MetricValue value : source.compute().values()) {
            // NaN values count neither toward the sum nor the timestamp; e.g. 2 at 10, NaN at 20
            // and 3 at 15 give 5 at 15. With no values, the result is 0 at 0.
            if (!Double.isNaN(value.getDouble())) {
                sum += value.getDouble();
                latest = Math.max(latest, value.getTimestamp());
            }
        }
        return Collections.singletonMap("", new MetricValue(Collections.emptyList(), sum, latest));
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append("sum(");
        source.appendTo(sb);
        sb.append(')');
    }
}

/*
 * Holds a number that BinaryNode, finding a single entry under key "", combines with every key of
 * the other side.
 */
package com.peldavik.instrumentation.expression;

import java.util.Collections;
import java.util.Map;

/** A fixed number, applied to every key it is combined with. */
public class Constant implements Expression {
    public static final Constant ZERO = new Constant(0);

    private final double value;

    public Constant(double value) {
        this.value = value;
    }

    @Override
    public Map<String, MetricValue> compute() {
        // A time of Long.MAX_VALUE is never older than MetricAge's cutoff.
        return Collections.singletonMap("",
                new MetricValue(Collections.emptyList(), value, Long.MAX_VALUE));
    }

    @Override
    public void appendTo(StringBuilder sb) {
        // Printed through getText, so 5.0 shows as 5.
        sb.append(new MetricValue(Collections.emptyList(), value, 0).getText());
    }
}

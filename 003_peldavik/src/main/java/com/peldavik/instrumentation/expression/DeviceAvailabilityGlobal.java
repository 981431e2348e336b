/*
 * Reduces an expression to its single entry with the largest numeric value, keeping that entry's
 * key and value, or to an empty map when the source has no entries.
 */
package com.peldavik.instrumentation.expression;

import java.util.Collections;
import java.util.Map;

/** The largest value of an expression over all keys, so a condition is raised once system wide. */
public class DeviceAvailabilityGlobal implements Expression {
    private final Expression source;

    public DeviceAvailabilityGlobal(Expression source) {
        this.source = source;
    }

    @Override
    public Map<String, MetricValue> compute() {
        Map.Entry<String, MetricValue> max = null;
        for (Map.Entry<String, MetricValue> e : source.compute().entrySet()) {
            // The test is strictly greater, so on a tie the entry met first in the source's order
            // stays.
            if (max == null || e.getValue().getDouble() > max.getValue().getDouble()) {
                max = e;
            }
        }
        return max == null ? Collections.emptyMap()
                : Collections.singletonMap(max.getKey(), max.getValue());
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append("global(");
        source.appendTo(sb);
        sb.append(')');
    }
}

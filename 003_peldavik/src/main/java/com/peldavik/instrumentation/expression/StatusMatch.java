/*
 * Filters an expression down to the entries whose text form equals one of the given statuses,
 * keeping their keys and values. The four static factories only pass their arguments to the
 * constructor, so each one builds the same kind of filter.
 */
package com.peldavik.instrumentation.expression;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values of an expression that equal one of the given texts (e.g. device states). */
public class StatusMatch implements Expression {
    private final Expression source;
    private final List<String> statuses;

    public StatusMatch(Expression source, String... statuses) {
        this.source = source;
        // With no statuses the list is empty and compute() keeps nothing.
        this.statuses = Arrays.asList(statuses);
    }

    public static StatusMatch anyOf(Expression source, String... statuses) {
        return new StatusMatch(source, statuses);
    }

    public static StatusMatch of(Expression source, String... statuses) {
        return new StatusMatch(source, statuses);
    }

    public static StatusMatch matches(Expression source, String status) {
        return new StatusMatch(source, status);
    }

    public static StatusMatch matchesAny(Expression source, String... statuses) {
        return new StatusMatch(source, statuses);
    }

    @Override
    public Map<String, MetricValue> compute() {
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<String, MetricValue> e : source.compute().entrySet()) {
            // Matching uses getText, so a numeric 2.0 matches the status "2" but not "2.0". The
            // match is exact and case-sensitive.
            if (statuses.contains(e.getValue().getText())) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        source.appendTo(sb);
        // The list prints in List.toString form, for example state in [offline, failed].
        sb.append(" in ").append(statuses);
    }
}

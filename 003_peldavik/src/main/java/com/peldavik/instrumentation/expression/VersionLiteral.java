package com.peldavik.instrumentation.expression;

import java.util.Collections;
import java.util.Map;

/** A fixed version string, applied to every key it is compared with. */
public class VersionLiteral implements Expression {
    private final String version;

    public VersionLiteral(String version) {
        this.version = version;
    }

    @Override
    public Map<String, MetricValue> compute() {
        return Collections.singletonMap("",
                new MetricValue(Collections.emptyList(), version, Long.MAX_VALUE));
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append('"').append(version).append('"');
    }
}

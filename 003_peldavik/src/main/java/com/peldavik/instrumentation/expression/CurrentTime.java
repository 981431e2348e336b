package com.peldavik.instrumentation.expression;

import com.peldavik.foundation.TimeSync;

import java.util.Collections;
import java.util.Map;

/** The current time in milliseconds, applied to every key it is combined with. */
public class CurrentTime implements Expression {
    public static final CurrentTime NOW = new CurrentTime();

    private CurrentTime() {
    }

    @Override
    public Map<String, MetricValue> compute() {
        long now = TimeSync.getMillis();
        return Collections.singletonMap("",
                new MetricValue(Collections.emptyList(), (double) now, now));
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append("now");
    }
}

package com.peldavik.instrumentation.expression;

import com.peldavik.instrumentation.Version;

/** Keeps the keys whose left version compares as op to the right one. Unparsable versions are left out. */
public class VersionCompare extends BinaryNode {
    private final VersionOp op;

    public VersionCompare(Expression left, Expression right, VersionOp op) {
        super(left, right);
        this.op = op;
    }

    @Override
    MetricValue combine(MetricValue l, MetricValue r) {
        Version a = Version.parse(l.getText());
        Version b = Version.parse(r.getText());
        if (a == null || b == null || !a.isOlderThan(b)) {
            return null;
        }
        return keyed(l, r, l.getLabels().isEmpty() ? r.getValue() : l.getValue());
    }

    @Override
    String operator() {
        return op.name().toLowerCase();
    }
}

package com.peldavik.instrumentation.expression;

/**
 * Keeps the keys whose left value compares as op to the right value, with the left value.
 * Text values are only compared for equality.
 */
public class Comparison extends BinaryNode {
    private final ComparisonOp op;

    public Comparison(Expression left, Expression right, ComparisonOp op) {
        super(left, right);
        this.op = op;
    }

    @Override
    MetricValue combine(MetricValue l, MetricValue r) {
        double a = l.getDouble();
        double b = r.getDouble();
        boolean holds = Double.isNaN(a) || Double.isNaN(b)
                ? op == ComparisonOp.EQUAL && l.getText().equals(r.getText())
                : op.holds(a, b);
        return holds ? keyed(l, r, l.getLabels().isEmpty() ? r.getValue() : l.getValue()) : null;
    }

    @Override
    String operator() {
        return op.toString();
    }
}

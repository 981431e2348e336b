package com.peldavik.instrumentation.expression;

/** left op right for each key. Keys with a division by zero or a non-numeric value are left out. */
public class Arithmetic extends BinaryNode {
    private final ArithmeticOp op;

    public Arithmetic(Expression left, Expression right, ArithmeticOp op) {
        super(left, right);
        this.op = op;
    }

    @Override
    MetricValue combine(MetricValue l, MetricValue r) {
        double result = op.apply(l.getDouble(), r.getDouble());
        return Double.isNaN(result) || Double.isInfinite(result) ? null : keyed(l, r, result);
    }

    @Override
    String operator() {
        return op.toString();
    }
}

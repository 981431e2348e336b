package com.peldavik.instrumentation.expression;

/** The ratio of left to right for each key; keys with a zero denominator are left out. */
public class Ratio extends BinaryNode {
    private final RatioOp op;

    public Ratio(Expression left, Expression right, RatioOp op) {
        super(left, right);
        this.op = op;
    }

    @Override
    MetricValue combine(MetricValue l, MetricValue r) {
        double denominator = r.getDouble();
        if (denominator == 0 || Double.isNaN(denominator) || Double.isNaN(l.getDouble())) {
            return null;
        }
        return keyed(l, r, l.getDouble() / denominator);
    }

    @Override
    String operator() {
        return "/";
    }
}

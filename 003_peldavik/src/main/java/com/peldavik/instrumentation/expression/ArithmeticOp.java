/*
 * The operators that Arithmetic applies per key, each printed by its symbol in readable form.
 */
package com.peldavik.instrumentation.expression;

public enum ArithmeticOp {
    PLUS("+"),
    MINUS("-"),
    DIVIDE("/"),
    /** Right minus left. */
    REVERSE_MINUS("-r");

    private final String symbol;

    ArithmeticOp(String symbol) {
        this.symbol = symbol;
    }

    double apply(double l, double r) {
        switch (this) {
            case PLUS:
                return l + r;
            case MINUS:
                return l - r;
            case DIVIDE:
                return l / r;
            default:
                // Only REVERSE_MINUS reaches this branch, so l 3 and r 10 give 7.
                return r - l;
        }
    }

    @Override
    public String toString() {
        return symbol;
    }
}

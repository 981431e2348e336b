/*
 * The comparisons that Comparison applies to the two numbers of each key, each printed by its
 * symbol.
 */
package com.peldavik.instrumentation.expression;

public enum ComparisonOp {
    EQUAL("=="),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    SMALLER("<");

    private final String symbol;

    ComparisonOp(String symbol) {
        this.symbol = symbol;
    }

    boolean holds(double l, double r) {
        switch (this) {
            case EQUAL:
                // Exact double equality, so 0.1 + 0.2 does not equal 0.3. NaN operands never get
                // here, because Comparison tests them first.
                return l == r;
            case GREATER:
                return l > r;
            case GREATER_OR_EQUAL:
                return l >= r;
            default:
                return l < r;
        }
    }

    @Override
    public String toString() {
        return symbol;
    }
}

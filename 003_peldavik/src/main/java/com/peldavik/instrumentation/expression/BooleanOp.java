package com.peldavik.instrumentation.expression;

public enum BooleanOp {
    /** Both sides hold a value for the join label. */
    AND
}

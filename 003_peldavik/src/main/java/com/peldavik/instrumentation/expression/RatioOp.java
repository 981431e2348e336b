/*
 * Names the single ratio operation; Ratio prints it as "/".
 */
package com.peldavik.instrumentation.expression;

public enum RatioOp {
    DIVIDE
}

/*
 * Marks the opening and closing parenthesis of a nested group in the element list.
 */
package com.peldavik.common.queryengine.parser;

public enum NestingToken {
    OPEN_NESTED_EXPRESSION, CLOSE_NESTED_EXPRESSION;
}

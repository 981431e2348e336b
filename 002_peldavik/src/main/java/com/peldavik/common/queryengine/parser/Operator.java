/*
 * Lists the comparison kinds stored in a Comparison. "!=" is stored as EQUALS with the negation
 * flipped.
 */
package com.peldavik.common.queryengine.parser;

public enum Operator {
    EQUALS,
    GREATER_THAN,
    GREATER_THAN_OR_EQUALS,
    LESS_THAN,
    LESS_THAN_OR_EQUALS,
    IS,
    HAS,
    IN,
    CONTAINS,
    EXISTS,
    MATCHES_GLOB,
    MATCHES_REGEX;
}

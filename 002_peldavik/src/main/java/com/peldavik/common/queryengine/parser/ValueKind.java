package com.peldavik.common.queryengine.parser;

/**
 * Kind of a right-hand value: plain or constant text, quoted text, a function call or a list
 * ("[a, b]").
 */
public enum ValueKind {
    TEXT, QUOTED_TEXT, FUNCTION, LIST
}

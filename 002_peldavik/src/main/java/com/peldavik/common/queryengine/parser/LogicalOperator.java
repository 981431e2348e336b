/*
 * Lists the connective node kinds. NOT is added once for an odd count of NOTs.
 */
package com.peldavik.common.queryengine.parser;

public enum LogicalOperator {
    AND, OR, NOT;
}

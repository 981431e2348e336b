/*
 * Value kinds a property can carry, as assigned in QueryProperties.
 */
package com.peldavik.common.queryengine;

public enum PropertyType {
    STRING, BYTE_STRING, LONG, BOOLEAN, LONG_LIST, STRING_LIST;
}

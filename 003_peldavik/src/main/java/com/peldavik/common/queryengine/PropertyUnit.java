/*
 * Optional unit that QueryProperties attaches to size, time and age properties.
 */
package com.peldavik.common.queryengine;

public enum PropertyUnit {
    AGE, TIME, SIZE
}

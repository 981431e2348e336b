/*
 * Gives each item a comparable key; ProcessingCallback receives such items.
 */
package com.peldavik.task.throttle;

public interface KeyedItem {
    public Comparable getKey();
}

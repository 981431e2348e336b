package com.peldavik.data.replication2;

/**
 * Implemented by values that expose a count as a long.
 */
public interface Countable {
    long getCount();
}

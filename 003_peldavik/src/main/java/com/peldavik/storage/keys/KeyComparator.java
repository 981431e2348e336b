package com.peldavik.storage.keys;

/** Orders the keys of an index. */
public interface KeyComparator {
    int compare(byte[] a, byte[] b);
}

package com.peldavik.registry.database;

import com.google.protobuf.Message;

/**
 * Receives the rows of a table scan in key order. Returning true ends the scan.
 */
public interface RecordVisitor<T extends Message> {
    boolean visit(String key, T value);
}

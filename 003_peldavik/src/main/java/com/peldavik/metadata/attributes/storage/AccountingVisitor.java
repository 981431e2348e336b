package com.peldavik.metadata.attributes.storage;

import com.peldavik.metadata.attributes.VolumeCounters;

/**
 * Sees the accounting records of a volume, one entity at a time.
 */
public interface AccountingVisitor {
    void visit(AccountingType type, byte[] entityKey, VolumeCounters values);
}

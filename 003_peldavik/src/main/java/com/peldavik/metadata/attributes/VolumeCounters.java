/*
 * Read-only view of a volume's file, error and per-media-tier byte counters, plus a flag for
 * counters that went negative; DEFAULT comes from the storage accounting type.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.metadata.attributes.storage.AccountingValue;

/**
 * Counters kept for a volume
 */
public interface VolumeCounters {
	VolumeCounters DEFAULT = AccountingValue.DEFAULT;

    long getFileCount();
    long getErrorCount();
    long getLogicalBytes();
    long getHddPhysicalBytes();
    long getHddAllocatedBytes();
    long getSsdPhysicalBytes();
    long getSsdAllocatedBytes();
    long getNvmePhysicalBytes();
    public long getNvmeAllocatedBytes();

    boolean hasGoneNegative();
}

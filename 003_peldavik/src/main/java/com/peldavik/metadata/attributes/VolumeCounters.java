package com.peldavik.metadata.attributes;

import com.peldavik.metadata.attributes.storage.AccountingValue;

/**
 * Counters kept for a volume
 */
public interface VolumeCounters {
	/**
	 * Shared default counters, taken from AccountingValue.DEFAULT.
	 */
	VolumeCounters DEFAULT = AccountingValue.DEFAULT;

    long getFileCount();
    long getErrorCount();
    long getDirectoryCount();
    long getSpecialFileCount();
    long getSnapshotFileCount();
    long getTreeVersion();
    long getModeCode();
    long getKeyTypeCode();
    public long getCurrentSnapshotVersion();

    boolean isEmptyVolume();
}

package com.peldavik.data;

import com.peldavik.proto.Storage$EcMetadata;

import java.util.List;

/**
 * The EC state of a file at one point: its commit id and dirty flag, the commit id of each object
 * (only when taken for the primary), whether the file is in EC repair mode, whether the last
 * truncate to zero was an EC restore, and the file's creation time.
 */
public class EcStateSnapshot {
    private final Storage$EcMetadata ecMetadata;
    private final List<Long> objectCommitIds;
    private final boolean repairMode;
    private final boolean onlyEcRestore;
    private final long createTimestampMs;

    public EcStateSnapshot(Storage$EcMetadata ecMetadata, List<Long> objectCommitIds,
            boolean repairMode, boolean onlyEcRestore, long createTimestampMs) {
        this.ecMetadata = ecMetadata;
        this.objectCommitIds = objectCommitIds;
        this.repairMode = repairMode;
        this.onlyEcRestore = onlyEcRestore;
        this.createTimestampMs = createTimestampMs;
    }

    public long getCommitId() {
        return ecMetadata.getCommitId();
    }

    public boolean isDirty() {
        return ecMetadata.getDirty();
    }

    public boolean isRepairMode() {
        return repairMode;
    }

    public boolean isOnlyEcRestore() {
        return onlyEcRestore;
    }

    public List<Long> getObjectCommitIds() {
        return objectCommitIds;
    }

    public long getCreateTimestampMs() {
        return createTimestampMs;
    }

    @Override
    public String toString() {
        return "commit id " + getCommitId() + (isDirty() ? " dirty" : "") + (repairMode ? " repair" : "");
    }
}

package com.peldavik.d.replica;

import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.placement.PlacementError;

/**
 * The outcome of one file of the rebalance task: the placement outcome plus what the file
 * operation reported. Handed to the task's completion callback.
 */
class CpuTopologyProvider extends RebalanceOutcome {

    final FileRebalancer rebalancer;
    PlacementError resultCode;
    String details;
    long bytesRead;
    long bytesWritten;
    long objectsMoved;
    long durationMs;

    CpuTopologyProvider(FileRebalancer rebalancer) {
        this.rebalancer = rebalancer;
    }

    FileEntry getFile() {
        return rebalancer.file;
    }

    boolean isConditionMissing() {
        return !hasCondition();
    }

    /** What the file operation reported going wrong (its details); null for a file it moved. */
    @Override
    String getErrorMessage() {
        return details;
    }

}

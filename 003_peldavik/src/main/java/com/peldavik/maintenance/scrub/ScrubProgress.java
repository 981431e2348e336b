/*
 * Extends ProgressBase with a scrub builder copied from the stored progress, which build attaches.
 * It also keeps two in-memory fields that only describe shows: a count of replica set resets and
 * the current range handle.
 */
package com.peldavik.maintenance.scrub;

import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.maintenance.range.RangeHandle;
import com.peldavik.maintenance.stats.ResetReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ScrubProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

/**
 * Progress of a scrub or data catch-up: besides the files processed, the repairs that failed.
 */
public class ScrubProgress extends ProgressBase {
    private final MAINTENANCEDATAMODEL$ScrubProgress$Builder scrub;
    private long replicaSetResets;
    private RangeHandle rangeHandle;

    public ScrubProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
        scrub = progress.getScrubProgress().toBuilder();
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
        // The builder is cloned so the returned progress does not change when later failures
        // update scrub.
        return super.build().setScrubProgress(scrub.clone());
    }

    /** Counts a reset; the failures also count the file as failed. */
    public synchronized void recordFailure(ResetReason reason) {
        // A plain reset only bumps the in-memory counter and leaves the file's outcome alone; each
        // failure reason bumps its stored counter and also counts the file as failed.
        switch (reason) {
            case INCONSISTENT_REPLICA_SET_RESET:
                replicaSetResets++;
                break;
            case REPLICA_CONSISTENCY_RESET_FAILURE:
                scrub.setReplicaSetConsistencyResetFailures(scrub.getReplicaSetConsistencyResetFailures() + 1);
                incrementFilesFailed();
                break;
            case EC_REPAIR_FAILURE:
                scrub.setFileEcRepairFailures(scrub.getFileEcRepairFailures() + 1);
                incrementFilesFailed();
                break;
            default:
                // Reached only by a reason that the cases above do not list.
                throw new UnsupportedOperationException("Unknown reset reason: " + reason);
        }
    }

    /** The range the task currently works through, shown in the description. */
    public synchronized void setRangeHandle(RangeHandle rangeHandle) {
        this.rangeHandle = rangeHandle;
    }

    @Override
    public synchronized String describe() {
        // The range part appears only after a handle has been set, e.g. ", replica set resets: 2,
        // range: <handle>".
        return super.describe() + ", replica set resets: " + replicaSetResets
                + (rangeHandle != null ? ", range: " + rangeHandle : "");
    }
}

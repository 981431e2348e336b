package com.peldavik.task.progress;

import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

/**
 * Progress common to all tasks: run timestamps, accumulated run time, the error of the last run
 * and the operations in flight. Seeded from the progress stored for an earlier run.
 */
public class BaseTaskProgress {
    /** Operations running longer than this count as long running. */
    private static final long LONG_RUNNING_MS = 60_000;

    private final MAINTENANCEDATAMODEL$TaskProgress$Builder base;
    private final IdSource idSource = new IdSource();
    private long runStartMs;

    public BaseTaskProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        this.base = progress.toBuilder();
    }

    /** The source of the operation keys of this task's requests. */
    public IdSource getIdSource() {
        return idSource;
    }

    /** The operation source, under the name the device tasks use. */
    public IdSource getStatistics() {
        return idSource;
    }

    public synchronized void markStarted(long nowMs) {
        runStartMs = nowMs;
        if (base.getBeginTimestampMs() == 0) {
            base.setBeginTimestampMs(nowMs);
        }
        base.clearEndTimestampMs().clearErrorMessage();
    }

    public synchronized void markEnded(String errorMessage, long nowMs) {
        base.setEndTimestampMs(nowMs);
        if (runStartMs > 0) {
            base.setTotalTimeOfCompletedRunsMs(base.getTotalTimeOfCompletedRunsMs() + nowMs - runStartMs);
            runStartMs = 0;
        }
        if (errorMessage != null) {
            base.setErrorMessage(errorMessage);
        }
    }

    public synchronized long getBeginTimestampMs() {
        return base.getBeginTimestampMs();
    }

    public synchronized long getEndTimestampMs() {
        return base.getEndTimestampMs();
    }

    /** A fresh builder holding the current progress. */
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder buildProgress() {
        return base.clone()
                .setOperationsInFlightCount(idSource.getInFlightCount())
                .setCurrentLongRunningOperationsCount(idSource.getLongRunningCount(LONG_RUNNING_MS));
    }
}

package com.peldavik.maintenance.progress;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;
import com.peldavik.task.throttle.TaskSubmitter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Progress of a placement task (enforce placement, drain, regenerate, check files): files by the
 * state their placement check ended in, and the replica failures met on the way.
 */
public class PlacementProgress extends ProgressBase {
    private final Map<ProgressStatus, Long> filesByStatus = new EnumMap<>(ProgressStatus.class);
    private long replicaFailures;
    private TaskSubmitter submitter;

    public PlacementProgress(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
        long placed = 0;
        long failed = replicaFailures;
        for (Map.Entry<ProgressStatus, Long> entry : filesByStatus.entrySet()) {
            placed += entry.getKey().isError() ? 0 : entry.getValue();
            failed += entry.getKey().isError() ? entry.getValue() : 0;
        }
        return super.build().setPlacementProgress(MAINTENANCEDATAMODEL$PlacementProgress.newBuilder()
                .setFilesPlaced(placed).setFilesFailed(failed));
    }

    /** The estimates collected before the run. */
    public ProgressBase getCounters() {
        return this;
    }
    /** The source of the task's work items; its capacity hint shows in the description. */
    public synchronized void setSubmitter(TaskSubmitter submitter) {
        this.submitter = submitter;
    }

    /** Counts the file under the state its check ended in; lost and failed files also as errors. */
    public synchronized void setStatus(ProgressStatus status) {
        filesByStatus.merge(status, 1L, Long::sum);
        if (status == ProgressStatus.LOST) {
            recordLostFile();
        } else if (status.isError()) {
            incrementFilesFailed();
        }
    }

    /** A file whose replicas could not be brought in line with its placement. */
    public synchronized void reportReplicaFailure(PlacementFile file, ResultHandler callback) {
        replicaFailures++;
        incrementFilesFailed();
        callback.succeed(file);
    }

    @Override
    public synchronized String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        for (Map.Entry<ProgressStatus, Long> entry : filesByStatus.entrySet()) {
            if (entry.getKey() != ProgressStatus.OK) {
                sb.append(", ").append(entry.getKey()).append(": ").append(entry.getValue());
            }
        }
        if (replicaFailures > 0) {
            sb.append(", replica failures: ").append(replicaFailures);
        }
        if (submitter != null && submitter.getCapacityHint() > 0) {
            sb.append(", queued: ").append(submitter.getCapacityHint());
        }
        return sb.toString();
    }
}

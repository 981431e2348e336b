/*
 * Each evaluation picks up to maxDeletionsPerRound expired root tasks from the system state, then
 * deletes each one's sub-tasks and the root itself in one database transaction and logs the count.
 * It always returns null; the deletions are committed directly.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes terminated root tasks (with their sub-tasks) that ended longer ago than the retention
 * period, a bounded number per round.
 */
public class TaskCleanupPolicy extends HealthPolicyTask {
    private static final String NAME = "TaskCleanup";
    /**
     * This is how long after a task's end it may be deleted; isExpired treats a non-positive value
     * as turning cleanup off.
     */
    static final TimeConstant retention =
            new TimeConstant("healthManager.taskCleanup.retention", 30, TimeUnit.DAYS);
    static final IntegerConstant maxDeletionsPerRound =
            new IntegerConstant("healthManager.taskCleanup.maxDeletionsPerRound", 100);

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        List<MaintenanceTask> expired = new ArrayList<>();
        for (MaintenanceTask task : state.getTasks()) {
            if (isExpired(task, now, retention.getInMs())) {
                expired.add(task);
                // The limit is checked after adding, so at least one task is taken even when the
                // limit is zero or negative; only roots count toward it, not their sub-tasks.
                if (expired.size() >= maxDeletionsPerRound.get()) {
                    break;
                }
            }
        }
        if (expired.isEmpty()) {
            return null;
        }
        try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            for (MaintenanceTask task : expired) {
                // Sub-tasks are deleted before their root.
                for (MaintenanceTask subTask : txn.getSubTasks(task.getKey())) {
                    txn.delete((ManagedTask) subTask);
                }
                ManagedTask root = txn.getTask(task.getKey());
                // A root no longer found in the transaction is skipped.
                if (root != null) {
                    txn.delete(root);
                }
            }
            txn.commit();
        }
        // The count covers root tasks only, and the retention is shown in whole days, truncated.
        log(String.format("Deleted %d tasks that ended more than %d days ago", expired.size(),
                TimeUnit.MILLISECONDS.toDays(retention.getInMs())));
        return null;
    }

    /** A root task that ended longer ago than the retention period. */
    static boolean isExpired(MaintenanceTask task, long now, long retentionMs) {
        // Only a single-component key (a root) that is terminated with a positive end time
        // qualifies. With 30 days (2,592,000,000 ms), a task that ended 31 days ago is expired;
        // one that ended exactly 30 days ago is not, because the comparison is strict.
        return retentionMs > 0 && task.getKey().isSingleComponent() && task.isTerminated()
                && task.getEndTimestampMs() > 0 && task.getEndTimestampMs() + retentionMs < now;
    }
}

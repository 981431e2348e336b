package com.peldavik.registry.database.maintenance;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts the metatasks that ended, by task type, when they leave the system state.
 */
public final class TaskCompletionRecorder {
    private static final Counter2 completedMetatasks = new Counter2("/maintenance/completed_metatasks",
            Metrics$MetricDescription$Unit.NO_UNIT, "Metatasks that ended, by task type.");
    private static final Map<MAINTENANCEDATAMODEL$TaskType, Long> counts =
            new EnumMap<>(MAINTENANCEDATAMODEL$TaskType.class);

    private TaskCompletionRecorder() {
    }

    /** Records that the metatask ended. */
    public static void record(MaintenanceTask task) {
        MAINTENANCEDATAMODEL$TaskType type = task.getTaskType();
        synchronized (counts) {
            counts.merge(type, 1L, Long::sum);
        }
        completedMetatasks.increment("type=" + type);
        Logging.logMessage(Logging.LEVEL_DEBUG, TaskCompletionRecorder.class, "Metatask %s (%s) ended in state %s",
                task.getKey(), type, task.getTaskState());
    }

    /** How many metatasks of the type ended since the registry started. */
    public static long getCompletedCount(MAINTENANCEDATAMODEL$TaskType type) {
        synchronized (counts) {
            return counts.getOrDefault(type, 0L);
        }
    }
}

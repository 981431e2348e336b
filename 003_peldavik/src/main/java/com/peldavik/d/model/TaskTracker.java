package com.peldavik.d.model;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The tasks of the system state, or of one device or volume, by task id.
 */
public class TaskTracker {
    private final ConcurrentMap<TaskId, PersistentTaskImpl> tasks = new ConcurrentSkipListMap<>();

    /** Adds a task not tracked yet; false when its id is tracked already. */
    boolean add(PersistentTaskImpl task) {
        return tasks.putIfAbsent(task.getKey(), task) == null;
    }

    /** Adds or replaces a task. */
    void addTask(PersistentTaskImpl task) {
        tasks.put(task.getKey(), task);
    }

    void remove(TaskId taskId) {
        tasks.remove(taskId);
    }

    PersistentTaskImpl get(TaskId taskId) {
        return tasks.get(taskId);
    }

    PersistentTaskImpl getTask(TaskId taskId) {
        return tasks.get(taskId);
    }

    /** The latest submitted task of that type, null when there is none. */
    MaintenanceTask getTask(MAINTENANCEDATAMODEL$TaskType type) {
        MaintenanceTask latest = null;
        for (PersistentTaskImpl task : tasks.values()) {
            if (task.getTaskType() == type
                    && (latest == null || task.getSubmissionTimeMs() >= latest.getSubmissionTimeMs())) {
                latest = task;
            }
        }
        return latest;
    }

    Collection<TaskId> getTaskIds(MAINTENANCEDATAMODEL$TaskType type) {
        List<TaskId> ids = new ArrayList<>();
        for (PersistentTaskImpl task : tasks.values()) {
            if (task.getTaskType() == type) {
                ids.add(task.getKey());
            }
        }
        return ids;
    }

    Collection<MaintenanceTask> getTasksOfType(MAINTENANCEDATAMODEL$TaskType type) {
        List<MaintenanceTask> result = new ArrayList<>();
        for (PersistentTaskImpl task : tasks.values()) {
            if (task.getTaskType() == type) {
                result.add(task);
            }
        }
        return result;
    }

    Collection<MaintenanceTask> getTasks() {
        return Collections.unmodifiableCollection(new ArrayList<>(tasks.values()));
    }

    /** When the last task of that type ended, 0 when none did. */
    long getLastTimestampMs(MAINTENANCEDATAMODEL$TaskType type) {
        long last = 0;
        for (PersistentTaskImpl task : tasks.values()) {
            if (task.getTaskType() == type && task.isTerminated()) {
                last = Math.max(last, task.getEndTimestampMs());
            }
        }
        return last;
    }

    /** An update applies to the tracked task while it describes a task of the same type. */
    static boolean isUpdateApplicable(PersistentTaskImpl task, MAINTENANCEDATAMODEL$PersistentTaskState update) {
        return task.getTaskType() == update.getTaskDescriptor().getTaskType();
    }

    @Override
    public String toString() {
        return tasks.keySet().toString();
    }
}

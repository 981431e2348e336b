package com.peldavik.d.model;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Whether a new task of some types may be submitted for a device, a volume or the system: not
 * while a task of one of the types is still active there.
 */
public class PresubmitCheck {
    private final Set<MAINTENANCEDATAMODEL$TaskType> types;
    private final int priority;
    private boolean forDevices;
    private long nowMs;

    public PresubmitCheck(MAINTENANCEDATAMODEL$TaskType type, int priority) {
        this(Collections.singleton(type), priority);
    }

    public PresubmitCheck(Collection<MAINTENANCEDATAMODEL$TaskType> types, int priority) {
        this.types = types.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(types);
        this.priority = priority;
    }

    /** The check runs per device. */
    public PresubmitCheck forDevices() {
        forDevices = true;
        return this;
    }

    public PresubmitCheck init() {
        nowMs = System.currentTimeMillis();
        return this;
    }

    public void setNow(long nowMs) {
        this.nowMs = nowMs;
    }
    public long getNow() {
        return nowMs;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isForDevices() {
        return forDevices;
    }

    /** A check without task types is invalid. */
    public boolean isInvalid() {
        return types.isEmpty();
    }

    /**
     * Why no task may be submitted given the tasks present, null when one may.
     */
    public String evaluate(Collection<MaintenanceTask> tasks) {
        for (MaintenanceTask task : tasks) {
            if (types.contains(task.getTaskType()) && !task.isTerminated()) {
                return task.getTaskType() + " task " + task.getKey() + " is " + task.getTaskState();
            }
        }
        return null;
    }
}

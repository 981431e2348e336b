/*
 * Holds one stored maintenance task together with the log sequence number of the state it last
 * took, so that a replayed or older state cannot overwrite a newer one. The constructor keys the
 * task by its descriptor's task id. update swaps in a state only for a strictly greater version,
 * and the proto accessors read whichever state was stored last.
 */
package com.peldavik.d.model;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder;

/**
 * A task of the system state: its latest stored state (by log sequence number).
 */
public class PersistentTaskImpl extends com.peldavik.registry.database.maintenance.MaintenanceTask {
    /**
     * Volatile so that getProto and getSerializedSize see the latest state without taking the lock
     * that update holds.
     */
    private volatile MAINTENANCEDATAMODEL$PersistentTaskState state;
    private LogSequenceNumber version;

    PersistentTaskImpl(MAINTENANCEDATAMODEL$PersistentTaskState state, LogSequenceNumber version) {
        super(new TaskId(state.getTaskDescriptor().getTaskId()), state);
        this.state = state;
        this.version = version;
    }
    public boolean isSubTask() {
        return !getKey().isSingleComponent();
    }

    public boolean isTopLevelTask() {
        return getKey().isSingleComponent();
    }

    /** Takes a newer state; false when the given version is not newer. */
    synchronized boolean update(LogSequenceNumber version, MAINTENANCEDATAMODEL$PersistentTaskState state) {
        if (this.version != null && version != null && this.version.compareTo(version) >= 0) {
            return false;
        }
        this.version = version;
        this.state = state;
        return true;
    }

    @Override
    public MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder getProto() {
        return state;
    }

    @Override
    public int getSerializedSize() {
        return state.getSerializedSize();
    }
}

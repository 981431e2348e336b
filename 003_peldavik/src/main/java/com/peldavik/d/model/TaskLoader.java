package com.peldavik.d.model;

import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Adds the stored tasks to a system state being built, see {@link SystemStateFactory}.
 */
class TaskLoader implements RecordVisitor<MAINTENANCEDATAMODEL$PersistentTaskState> {
    final SystemStateFactory factory;
    final RegistryState state;

    TaskLoader(SystemStateFactory factory, RegistryState state) {
        this.factory = factory;
        this.state = state;
    }

    @Override
    public boolean visit(String key, MAINTENANCEDATAMODEL$PersistentTaskState value) {
        state.addTask(null, value);
        return false;
    }
}

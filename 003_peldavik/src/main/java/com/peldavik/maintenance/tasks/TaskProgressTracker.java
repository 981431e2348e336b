/*
 * Routes build through toProgressBuilder, so a subclass that overrides toProgressBuilder changes
 * what build returns.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.maintenance.progress.PlacementProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

/**
 * Placement progress whose subclasses extend {@link #toProgressBuilder()}.
 */
public class TaskProgressTracker extends PlacementProgress {

    public TaskProgressTracker(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder build() {
        return toProgressBuilder();
    }

    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder toProgressBuilder() {
        // super.build() reaches PlacementProgress; calling build() here would loop back into this
        // method.
        return super.build();
    }
}

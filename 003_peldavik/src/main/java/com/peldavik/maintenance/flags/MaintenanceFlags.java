package com.peldavik.maintenance.flags;

import com.peldavik.constants.IntegerConstant;

/**
 * Settings of the maintenance tasks that a task's own settings can override.
 */
public final class MaintenanceFlags {
    /** Files a copy task copies at once when its job sets no max_concurrency; 0 or less: the lister's default. */
    public static final IntegerConstant COPY_FILES_MAX_CONCURRENCY =
            new IntegerConstant("maintenance.copyFiles.maxConcurrency", 0);

    private MaintenanceFlags() {
    }
}

/*
 * Dumps tasks into a response builder until their serialized sizes would exceed a byte budget,
 * keeping a running total across calls.
 */
package com.peldavik.maintenance;

import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder;
import com.peldavik.registry.database.maintenance.TaskFilter;

class SizeLimitedTaskCollector implements TaskFilter {

    final MaintenanceServiceImpl2 owner;
    final int maxBytes;
    final MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder builder;

    int serializedBytes;

    SizeLimitedTaskCollector(MaintenanceServiceImpl2 owner, int maxBytes,
            MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder builder) {
        this.owner = owner;
        this.maxBytes = maxBytes;
        this.builder = builder;
    }

    @Override
    public boolean accepts(MaintenanceTask task) {
        // Returns true without dumping a task that would push the total past maxBytes. For
        // example, with maxBytes 100 and 80 used, a 30-byte task is refused, but a later 20-byte
        // one still fits exactly.
        if (serializedBytes + task.getSerializedSize() > maxBytes) {
            return true;
        }

        serializedBytes += task.getSerializedSize();
        task.dumpTo(builder);
        return false;
    }
}

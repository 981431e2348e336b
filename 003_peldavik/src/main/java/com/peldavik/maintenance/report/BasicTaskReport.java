/*
 * Reports a maintenance task with no error sections and only the basic performance entry.
 */
package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class BasicTaskReport extends TaskReport {

    @Override
    Collection getErrorDetails(MaintenanceTask task) {
        // Replaces the inherited error details entirely, so nothing from the base class appears
        // for this task.
        return Collections.emptyList();
    }

    @Override
    Collection getPerformanceEntries(MaintenanceTask task) {
        return Arrays.asList(getBasicPerformance(task));
    }
}

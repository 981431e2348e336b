/*
 * Reports a rebalance task with the inherited error details and a basic plus a volume performance
 * entry.
 */
package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;

import java.util.Arrays;
import java.util.Collection;

public class RebalanceTaskReport extends TaskReport {

    @Override
    Collection getPerformanceEntries(MaintenanceTask task) {
        return Arrays.asList(getBasicPerformance(task), getVolumePerformance(task));
    }
}

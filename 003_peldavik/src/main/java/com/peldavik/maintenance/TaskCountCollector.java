/*
 * Counts tasks per API task state as a task walk offers them, honouring the request's optional
 * state restriction. It also notes which counted states belong to started or finished global
 * tasks. Both results go into collections supplied by the caller.
 */
package com.peldavik.maintenance;

import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountRequest;
import com.peldavik.proto.MAINTENANCEAPI$TaskState;
import com.peldavik.registry.database.maintenance.TaskFilter;

import java.util.Map;
import java.util.Set;

class TaskCountCollector implements TaskFilter {

    final MaintenanceServiceImpl2 owner;
    final MAINTENANCEAPI$GetTaskCountRequest request;
    final Map<MAINTENANCEAPI$TaskState, Integer> countsByState;
    final Set<MAINTENANCEAPI$TaskState> activeStates;

    TaskCountCollector(MaintenanceServiceImpl2 owner, MAINTENANCEAPI$GetTaskCountRequest request,
            Map<MAINTENANCEAPI$TaskState, Integer> countsByState, Set<MAINTENANCEAPI$TaskState> activeStates) {
        this.owner = owner;
        this.request = request;
        this.countsByState = countsByState;
        this.activeStates = activeStates;
    }

    @Override
    public boolean accepts(MaintenanceTask task) {
        boolean isGlobalTask = TaskReport.isGlobalTask(task);
        MAINTENANCEAPI$TaskState state = MaintenanceServiceImpl2.toApiTaskState(task.getTaskState());
        // An empty restriction list counts every state; otherwise a task whose state is not listed
        // is skipped entirely, for activeStates too.
        if (request.getRestrictToTaskStateList().isEmpty() || request.getRestrictToTaskStateList().contains(state)) {
            // Starts at 0 for a new state, so three matching tasks in one state leave a count of
            // 3.
            countsByState.put(state, countsByState.getOrDefault(state, 0) + 1);
            if ((task.isStarted() || task.isFinished()) && isGlobalTask) {
                activeStates.add(state);
            }
        }
        // Returns false for every task, whether counted or not.
        return false;
    }
}

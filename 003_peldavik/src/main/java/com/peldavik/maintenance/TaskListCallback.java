/*
 * Turns each maintenance task passed to accepts into a TaskInfo entry on the shared
 * GetTasksResponse builder, once the task passes the batch limit and the request's three optional
 * restriction lists. Type, state and priority are converted by static helpers of
 * MaintenanceServiceImpl2. The owner's taskTypeResolver supplies the report that yields the
 * performance entries and error details. progressSummary builds the progress message from the
 * task's persisted progress and those same performance entries. The response builder is changed in
 * place across calls, so one instance collects the tasks of one request.
 */
package com.peldavik.maintenance;

import com.peldavik.d.model.SystemState;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.maintenance.report.TaskTypeResolver;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksResponse$Builder;
import com.peldavik.proto.MAINTENANCEAPI$SubjectList;
import com.peldavik.proto.MAINTENANCEAPI$SubjectList$Builder;
import com.peldavik.proto.MAINTENANCEAPI$SubjectList$Type;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Builder;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$OwnerType;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Performance;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Progress;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Progress$Builder;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$SchedulingReason;
import com.peldavik.proto.MAINTENANCEAPI$TaskPriority;
import com.peldavik.proto.MAINTENANCEAPI$TaskState;
import com.peldavik.proto.MAINTENANCEAPI$TaskType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.registry.database.maintenance.TaskFilter;

import java.util.Collection;

/**
 * Adds every scanned task that matches the request's type, state and priority restrictions to
 * the response, until the batch size limit is reached.
 */
class TaskListCallback implements TaskFilter {
    /**
     * Gives access to the taskTypeResolver that picks the report for each task.
     */
    final MaintenanceServiceImpl2 owner;
    final MAINTENANCEAPI$GetTasksRequest request;
    /**
     * Collects the tasks across calls; its task count is what the batch limit is compared against.
     */
    final MAINTENANCEAPI$GetTasksResponse$Builder response;
    final SystemState systemState;

    TaskListCallback(MaintenanceServiceImpl2 owner, MAINTENANCEAPI$GetTasksRequest request,
            MAINTENANCEAPI$GetTasksResponse$Builder response, SystemState systemState) {
        this.owner = owner;
        this.request = request;
        this.response = response;
        this.systemState = systemState;
    }

    @Override
    public boolean accepts(MaintenanceTask task) {
        // A limit of 0 or less means no limit. With a limit of 50 and 50 tasks already added, each
        // later call returns true without converting the task; this is the only path that returns
        // true.
        if (request.getTaskBatchSizeLimit() > 0 && response.getTaskCount() >= request.getTaskBatchSizeLimit()) {
            return true;
        }
        // Converted before filtering because the restriction lists hold API values; the same
        // converted values are reused by toTaskInfo.
        MAINTENANCEAPI$TaskType type = MaintenanceServiceImpl2.toApiTaskType(task);
        MAINTENANCEAPI$TaskState state = MaintenanceServiceImpl2.toApiTaskState(task.getTaskState());
        MAINTENANCEAPI$TaskPriority priority = MaintenanceServiceImpl2.toTaskPriority(task.getTaskPriority());
        // Each list restricts only when it is non-empty, and a task must appear in every non-empty
        // list. With types [A] and empty state and priority lists, only the type is checked.
        if ((request.getRestrictToTaskTypeCount() > 0 && !request.getRestrictToTaskTypeList().contains(type))
                || (request.getRestrictToTaskStateCount() > 0 && !request.getRestrictToTaskStateList().contains(state))
                || (request.getRestrictToTaskPriorityCount() > 0
                    && !request.getRestrictToTaskPriorityList().contains(priority))) {
            // A task that fails a restriction is skipped and the scan is not ended.
            return false;
        }
        response.addTask(toTaskInfo(task, type, state, priority));
        return false;
    }

    private MAINTENANCEAPI$TaskInfo toTaskInfo(MaintenanceTask task, MAINTENANCEAPI$TaskType type,
            MAINTENANCEAPI$TaskState state, MAINTENANCEAPI$TaskPriority priority) {
        // The performance collection is computed once and used both for the performance field and
        // for the summary text.
        TaskReport report = owner.taskTypeResolver.getReport(task);
        Collection performance = report.performanceOf(task);
        MAINTENANCEDATAMODEL$TaskProgress progress = task.getTaskProgress();
        TaskId id = task.getKey();
        // Any persisted owner other than HEALTH_MANAGER is reported as USER.
        MAINTENANCEAPI$TaskInfo$Builder info = MAINTENANCEAPI$TaskInfo.newBuilder()
                .setTaskType(type)
                .setTaskId(id.toString())
                .setTaskState(state)
                .setTaskPriority(priority)
                .setSubmissionTimestampMs(task.getSubmissionTimeMs())
                .setTotalRuntimeMs(task.getTotalRuntimeMs())
                .setBeginTimestampMs(task.getBeginTimestampMs())
                .setEndTimestampMs(task.getEndTimestampMs())
                .setOwnerType(task.getOwnerType() == MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER
                        ? MAINTENANCEAPI$TaskInfo$OwnerType.HEALTH_MANAGER : MAINTENANCEAPI$TaskInfo$OwnerType.USER)
                .addAllPerformance(performance)
                .addAllErrorDetails(report.errorDetailsOf(task))
                .setProgressSummary(progressSummary(task, progress, performance));
        // For an id with more than one component, the top-level part is reported as the super
        // task.
        if (!id.isSingleComponent()) {
            info.setSuperTaskId(id.truncateToTopLevel().toString());
        }
        // An empty error message means no error, so the brief message stays unset.
        if (!progress.getErrorMessage().isEmpty()) {
            info.setBriefErrorMessage(progress.getErrorMessage());
        }
        // Volume ids are copied as they are; device ids below are numbers turned into decimal
        // strings, e.g. 17 becomes "17".
        if (task.getRestrictToVolumesList().size() > 0) {
            info.addScope(MAINTENANCEAPI$SubjectList.newBuilder().setType(MAINTENANCEAPI$SubjectList$Type.VOLUME)
                    .addAllSubjectId(task.getRestrictToVolumesList()));
        }
        if (task.getRestrictToDevicesList().size() > 0) {
            MAINTENANCEAPI$SubjectList$Builder devices = MAINTENANCEAPI$SubjectList.newBuilder()
                    .setType(MAINTENANCEAPI$SubjectList$Type.DEVICE);
            for (Long device : task.getRestrictToDevicesList()) {
                devices.addSubjectId(String.valueOf(device));
            }
            info.addScope(devices);
        }
        // The persisted reason is mapped to the API enum by its number, so both enums need the
        // same numbering.
        if (task.getLatestSchedulingReason() != null) {
            info.addSchedulingReason(MAINTENANCEAPI$TaskInfo$SchedulingReason.forNumber(
                    task.getLatestSchedulingReason().getNumber()));
        }
        if (task.hasMakeDeviceSettings()) {
            info.setMakeDeviceSettings(MaintenanceServiceImpl2.toApiMakeDeviceSettings(task.getMakeDeviceSettings()));
        }
        return info.build();
    }

    /**
     * The progress, with the performance entries and an analyze report's file as its summary text,
     * e.g. "volume 1/1, file 9/10 (1 failed)".
     */
    private static MAINTENANCEAPI$TaskInfo$Progress progressSummary(MaintenanceTask task,
            MAINTENANCEDATAMODEL$TaskProgress progress, Collection performance) {
        // The target count is an estimate, so the processed count can exceed it.
        long total = progress.getCollectedMetrics().getTargetFileCountEstimate();
        long processed = progress.getFileProgress().getFilesProcessed();
        // Runtime is turned into seconds by integer division, e.g. 2999 ms gives 2 s.
        MAINTENANCEAPI$TaskInfo$Progress$Builder summary = MAINTENANCEAPI$TaskInfo$Progress.newBuilder()
                .setOperationsInFlightCount(progress.getOperationsInFlightCount())
                .setCurrentLongRunningOperationsCount(progress.getCurrentLongRunningOperationsCount())
                .setTimeElapsedS(task.getTotalRuntimeMs() / 1000);
        StringBuilder text = new StringBuilder();
        // Each entry is cast to a Performance and joined with ", "; the type name is lowercased
        // and the failure suffix appears only when errors are above 0, e.g. 3 of 5 with no errors
        // gives "file 3/5".
        for (Object entry : performance) {
            MAINTENANCEAPI$TaskInfo$Performance done = (MAINTENANCEAPI$TaskInfo$Performance) entry;
            text.append(text.length() == 0 ? "" : ", ").append(done.getType().name().toLowerCase())
                    .append(' ').append(done.getProcessed()).append('/').append(done.getTotal())
                    .append(done.getError() > 0 ? " (" + done.getError() + " failed)" : "");
        }
        // An empty report path adds nothing to the text.
        String report = progress.getAnalyzeVolumesProgress().getReportHtmlPath();
        if (!report.isEmpty()) {
            text.append(text.length() == 0 ? "" : ", ").append("report ").append(report);
        }
        summary.setHumanReadableSummary(text.toString());
        // A finished task reports 1 whatever the counts say. Otherwise the ratio is capped at 1
        // because the total is an estimate: 5 of 10 gives 0.5, 12 of 10 gives 1. With a total of 0
        // the fraction stays unset.
        if (task.isFinished()) {
            summary.setSuccessFraction(1f);
        } else if (total > 0) {
            summary.setSuccessFraction(Math.min(1f, (float) processed / total));
        }
        return summary.build();
    }
}

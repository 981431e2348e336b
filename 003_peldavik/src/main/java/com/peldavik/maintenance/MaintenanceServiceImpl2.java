/*
 * Serves the maintenance RPC service. Each handler first authorizes the caller, then validates and
 * converts start requests from API messages into data-model task descriptors, or passes create,
 * cancel, delete, resume and retry calls to the task manager. List, count, dump and report queries
 * walk the system state or the task store with callback objects that fill a response builder. Two
 * groups of static mappers convert enums and settings: one writes requests into the data model,
 * the other reads stored tasks back, folding many internal task kinds into one API type. Copy,
 * move and recode share one stored type, so their differences live in the per-job commit action
 * and destination.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.copyfiles.CopyAction;
import com.peldavik.common.copyfiles.CopyFiles;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.healthmanager.MaintenanceTaskValidator;
import com.peldavik.maintenance.report.TaskTypeResolver;
import com.peldavik.proto.MAINTENANCEAPI$AnalyzeVolumeReport;
import com.peldavik.proto.MAINTENANCEAPI$AnalyzeVolumeReport$Builder;
import com.peldavik.proto.MAINTENANCEAPI$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Builder;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Builder;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$Builder;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Filter;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Builder;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Type;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$Builder;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik$Builder;
import com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings;
import com.peldavik.proto.MAINTENANCEAPI$DeleteFilesSettings$Builder;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesRequest;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder;
import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsResponse;
import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsResponse$Builder;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$Builder;
import com.peldavik.proto.MAINTENANCEAPI$GetTaskCountResponse$TaskCount;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksResponse;
import com.peldavik.proto.MAINTENANCEAPI$GetTasksResponse$Builder;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$DeviceType;
import com.peldavik.proto.MAINTENANCEAPI$MakeDeviceSettings$FsType;
import com.peldavik.proto.MAINTENANCEAPI$RebalanceSettings;
import com.peldavik.proto.MAINTENANCEAPI$ResumeTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$ResumeTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI$RetryTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$RetryTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI$ScrubSettings;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$StartTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI$StopTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$StopTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI$TaskPriority;
import com.peldavik.proto.MAINTENANCEAPI$TaskState;
import com.peldavik.proto.MAINTENANCEAPI$TaskType;
import com.peldavik.proto.MAINTENANCEAPIServiceSkeleton;
import com.peldavik.proto.MAINTENANCEDATAMODEL$AnalyzeVolumesProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Type;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$DeleteFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings$FsType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ScrubSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.config.RequestLimits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MaintenanceAPI incorporates operations to run maintenance tasks.
 */
public class MaintenanceServiceImpl2 extends MAINTENANCEAPIServiceSkeleton {


    /**
     * Lower limit for the requested underutilized percentage in toRebalanceSettings; a request
     * below get() is rejected with an argument error. Built with 5 under the given key.
     */
    private final static IntegerConstant underutilizedThreshold =
            new IntegerConstant("peldavik.maintenance.rebalance.underutilized_threshold.infimum", 5);
    /**
     * Upper limit for the requested overutilized percentage in toRebalanceSettings; built with 95.
     */
    private final static IntegerConstant overutilizedThreshold =
            new IntegerConstant("peldavik.maintenance.rebalance.overutilized_threshold.supremum", 95);
    /**
     * Smallest gap toRebalanceSettings allows between the underutilized and overutilized
     * percentages. Built with 5, so a request of 5 and 10 passes (5 + 5 <= 10) and 5 and 9 fails.
     */
    private final static IntegerConstant utilizationMinimalDistance =
            new IntegerConstant("peldavik.maintenance.rebalance.utilization_threshold.minimal_distance", 5);
    /**
     * Value toPriorityValue returns for NORMAL. Built with 0, which toTaskPriority reads back as
     * NORMAL because 0 falls in the range from 0 to 19.
     */
    private final static IntegerConstant manualTaskPriority =
            new IntegerConstant("maintenance.manualTaskPriority", 0);

    /**
     * Fixed priority for UPDATE_DATABASE_SCHEMA tasks. toTaskPriority maps 99 to VERY_HIGH because
     * it is at least 40, so on reading it looks like a user-chosen VERY_HIGH, which is stored as
     * 40.
     */
    private final static int updateSchemaTaskPriority = 99;

    /**
     * The three API types that share the stored type COPY_FILES_BATCH. Membership decides whether
     * startTask runs the copy settings check instead of the general preconditions, and whether
     * toTaskDescriptor converts copy settings at all.
     */
    private static final Set<MAINTENANCEAPI$TaskType> fileTaskTypes = Collections.unmodifiableSet(EnumSet.of(MAINTENANCEAPI$TaskType.COPY_FILES, MAINTENANCEAPI$TaskType.MOVE_FILES, MAINTENANCEAPI$TaskType.RECODE_FILES));
    /**
     * Audit user name passed to the task manager when a caller has no management access and is
     * admitted as a service.
     */
    private static final ByteString serviceUserName=ByteString.copyFromUtf8("Service");

    final ServiceUuid context;
    /**
     * Store used to look up the sub task ids under a root and to scan persisted tasks, for
     * listing, dumping and analyze reports.
     */
    final TaskStore taskDatabase;
    final TaskTypeResolver taskTypeResolver;
    /**
     * Receives every state-changing call this service makes: createTask, cancelTask, deleteTask,
     * resumeTask and retryTask, each with a user name and the request's audit comment.
     */
    private final DeviceModeSwitch taskManager;
    /**
     * Decides for each call whether it came through management access and, if so, resolves the
     * access scope that carries the permissions and the user name.
     */
    private final RpcAccessControl requestAuthenticator;
    /**
     * Checks start requests before conversion: copy settings for the file task types, and task
     * preconditions for all other types.
     */
    private final MaintenanceTaskValidator requestValidator;


    /**
     * Stores the injected collaborators and builds its own TaskTypeResolver. No work happens here;
     * everything else runs per RPC.
     */
    public MaintenanceServiceImpl2(ServiceUuid context, TaskStore taskDatabase,
                                   DeviceModeSwitch taskManager, RpcAccessControl requestAuthenticator,
                                   MaintenanceTaskValidator requestValidator) {
        this.context = context;
        this.taskDatabase = taskDatabase;
        this.taskTypeResolver = new TaskTypeResolver();
        this.taskManager = taskManager;
        this.requestAuthenticator = requestAuthenticator;
        this.requestValidator = requestValidator;
    }

    /**
     * Creates one task and replies with its id as a string. The order of steps matters. The type
     * is checked before the license gate reads it. An unauthorized caller fails before any
     * validation runs. withRecodeDestinations runs after checkCopyFilesSettings, so the validator
     * sees the destinations the caller sent, but before toTaskDescriptor, so the stored jobs carry
     * the rewritten ones.
     */
    @Override
    public void startTask(MAINTENANCEAPI$StartTaskRequest request, RpcCall call)
            throws ErrorResponseException, IOException {

        RpcChecks.checkArgument(request.hasTaskType(),
                "No task type given.");

        // The license gate applies to COPY_FILES alone. For every other type, including MOVE_FILES
        // and RECODE_FILES, the first operand is true and the feature is not consulted.
        RpcChecks.checkArgument(request.getTaskType() != MAINTENANCEAPI$TaskType.COPY_FILES ||
                        FeatureConstants.FEATURE_COPY_WORKER.isEnabled(),
                "%s task is not part of your licensed feature set",
                MAINTENANCEAPI$TaskType.COPY_FILES.name());

        ByteString userName;
        // A management caller needs MAINTENANCE_TASK_MANAGE and is audited under its own user
        // name. Any other caller must be a service and is audited as serviceUserName. stopTask and
        // the query handlers repeat this split; the query handlers require MAINTENANCE_TASK_GET
        // instead.
        if (requestAuthenticator.hasManagementAccess(call)) {
            AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
            accessContext.requirePermission(Permission.MAINTENANCE_TASK_MANAGE);
            userName=accessContext.getUserNameBytes();
        } else {
            ServiceAccessControl.allowOnlyServices(call);
            userName=serviceUserName;
        }

        if (isFileTaskType(request.getTaskType())) {
            requestValidator.checkCopyFilesSettings(request);
            // Only RECODE_FILES gets a new request, in which each job's destination points at its
            // source volume. COPY_FILES and MOVE_FILES pass through unchanged.
            request = withRecodeDestinations(request);
        } else {
            requestValidator.checkTaskPreconditions(request);
        }

        // toTaskDescriptor can still fail with an argument error here, for example for an
        // unsupported type or out-of-range rebalance thresholds. In that case createTask is never
        // called and this method sends no response.
        TaskId taskId = taskManager.createTask(toTaskDescriptor(request), userName, request.getAuditCommentBytes());
        call.sendResponse(MAINTENANCEAPI$StartTaskResponse.newBuilder()
                .setTaskId(taskId.toString())
                .build(), null);
    }

    /**
     * Cancels or deletes the listed tasks, depending on the delete flag, and then replies with an
     * empty response. Management callers need MAINTENANCE_TASK_MANAGE; other callers must be
     * services.
     */
    @Override
    public void stopTask(MAINTENANCEAPI$StopTaskRequest request, RpcCall call) {

        ByteString userName;
        if (requestAuthenticator.hasManagementAccess(call)) {
            AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
            accessContext.requirePermission(Permission.MAINTENANCE_TASK_MANAGE);
            userName=accessContext.getUserNameBytes();
        } else {
            ServiceAccessControl.allowOnlyServices(call);
            userName = serviceUserName;
        }

        // Deletion works on whole task trees. Each parsable id is reduced to its top-level root,
        // and the set drops duplicates, so a request naming a root and two of its sub tasks
        // deletes that root exactly once. Ids that do not parse are skipped without an error.
        if(request.getDelete()) {
            Collection<TaskId> rootTasks = new HashSet<>();
            for(String id : request.getTaskIdList()) {
                TaskId taskId = TaskId.parse(id);
                if (taskId == null) {
                    continue;
                }
                rootTasks.add(taskId.truncateToTopLevel());
            }
            for(TaskId taskId : rootTasks) {
                taskManager.deleteTask(taskId, userName, request.getAuditCommentBytes());
            }
        } else {
            // Cancellation keeps a sub task whose root is not listed, so a single sub task can be
            // cancelled alone. When its root is listed too, only the root is passed on. The force
            // flag goes to every cancel call unchanged.
            for (TaskId taskId : rootTasksFirst(request.getTaskIdList())) {
                taskManager.cancelTask(taskId, userName, request.getAuditCommentBytes(), request.getForce());
            }
        }
        call.sendResponse(MAINTENANCEAPI$StopTaskResponse.getDefaultInstance(), null);
    }


    /**
     * Lists tasks by handing a TaskListCallback, which holds this service, the request, the
     * response builder and the system state, to one of three traversals. The traversal is chosen
     * by the requested task level. In each mode a batch cursor from the request is parsed and
     * passed as the starting point.
     */
    @Override
    public void getTasks(MAINTENANCEAPI$GetTasksRequest request, RpcCall call) {

        if (requestAuthenticator.hasManagementAccess(call)) {
            AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
            accessContext.requirePermission(Permission.MAINTENANCE_TASK_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        MAINTENANCEAPI$GetTasksResponse$Builder response = MAINTENANCEAPI$GetTasksResponse.newBuilder();

        // The state object is fetched once here and shared by the callback and by both
        // level-restricted traversals below.
        SystemState systemState = SystemStateProvider.getState();

        TaskListCallback taskListCallback = new TaskListCallback(this, request, response, systemState);

        switch (request.getRestrictToTaskLevel()) {
            // Root listing walks the system state from the parsed cursor. Any id restriction in
            // the request is rejected with an argument error before the walk starts.
            case ROOT_TASKS_ONLY:
                RpcChecks.checkArgument(request.getRestrictToTaskIdList().isEmpty(),
                        "Listing root tasks does not support task id restriction.");
                systemState.forEachDeviceFrom(
                        TaskId.parse(request.getTaskBatchCursor()),
                        taskListCallback);
                break;
            case SUB_TASKS_ONLY:
                // Sub task listing needs exactly one id, and it must parse. It is reduced to its
                // top-level root before the lookup, so passing a sub task id lists the sub tasks
                // of that id's root.
                RpcChecks.checkArgument(request.getRestrictToTaskIdCount() == 1,
                        "Subtasks may be listed for a single super task id only.");
                TaskId superTaskId = TaskId.parse(request.getRestrictToTaskId(0));
                RpcChecks.checkArgument(superTaskId != null,
                        "Invalid task id: %s", request.getRestrictToTaskId(0));
                systemState.forEachDeviceIn(
                        taskDatabase.getSubTaskIds(superTaskId.truncateToTopLevel()),
                        TaskId.parse(request.getTaskBatchCursor()), taskListCallback);
                break;
            // Every other level reads from the task store. A restricted id list and a non-empty
            // cursor cannot both be set. parseTaskIds drops unparsable ids from the list instead
            // of rejecting them.
            default:
                RpcChecks.checkArgument(request.getRestrictToTaskIdList().isEmpty() || request.getTaskBatchCursor().isEmpty(),
                        "Batching is not supported if only a restricted selection of tasks is requested.");
                taskDatabase.scanTasks(parseTaskIds(request.getRestrictToTaskIdList()),
                        TaskId.parse(request.getTaskBatchCursor()), taskListCallback);
                break;
        }

        call.sendResponse(response.build(), null);
    }

    /**
     * Dumps persisted task states from the task store into one response. SizeLimitedTaskCollector
     * gets the builder together with a byte budget derived from the configured RPC message limit.
     */
    @Override
    public void dumpPersistentTaskStates(MAINTENANCEAPI$DumpPersistentTaskStatesRequest request, RpcCall call) {

        if (requestAuthenticator.hasManagementAccess(call)) {
            AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
            accessContext.requirePermission(Permission.MAINTENANCE_TASK_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder responseBuilder =
                MAINTENANCEAPI$DumpPersistentTaskStatesResponse.newBuilder();
        // Integer division halves the configured limit. A limit of 1000 gives 500, and a limit of
        // 1001 also gives 500.
        final int maxResponseSize = RequestLimits.maxMessageSize.get() / 2;

        SizeLimitedTaskCollector taskStateCollector = new SizeLimitedTaskCollector(this, maxResponseSize, responseBuilder);
        taskDatabase.scanTasksWithFlag(null, null, taskStateCollector, false);

        call.sendResponse(responseBuilder.build(), null);
    }

    /**
     * Counts tasks per API task state over the whole system state, starting with no cursor. It
     * also records, per state, whether any task in that state had an error. Only states present in
     * the map after the walk appear in the reply. Their order follows HashMap iteration, so it is
     * not fixed.
     */
    @Override
    public void getTaskCount(MAINTENANCEAPI$GetTaskCountRequest request, RpcCall call) {

        if (requestAuthenticator.hasManagementAccess(call)) {
            AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
            accessContext.requirePermission(Permission.MAINTENANCE_TASK_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        Map<MAINTENANCEAPI$TaskState, Integer> taskStateCountMap = new HashMap<>();
        Set<MAINTENANCEAPI$TaskState> hasError = new HashSet<>();

        // The collector fills both the count map and the error set as the traversal visits each
        // device.
        TaskCountCollector taskCountCollector = new TaskCountCollector(this, request, taskStateCountMap, hasError);
        SystemStateProvider.getState().forEachDeviceFrom(
                null,
                taskCountCollector);

        MAINTENANCEAPI$GetTaskCountResponse$Builder tasksCount = MAINTENANCEAPI$GetTaskCountResponse.newBuilder();

        for (Map.Entry<MAINTENANCEAPI$TaskState, Integer> taskStateIntegerEntry : taskStateCountMap.entrySet()) {

            // One entry per counted state; hasErrors is true when the collector put that state
            // into the error set.
            tasksCount.addTaskCount(MAINTENANCEAPI$GetTaskCountResponse$TaskCount.newBuilder()
                    .setTaskState(taskStateIntegerEntry.getKey())
                    .setTaskCount(taskStateIntegerEntry.getValue())
                    .setHasErrors(hasError.contains(taskStateIntegerEntry.getKey())));
        }
        call.sendResponse(tasksCount.build(), null);
    }

    /**
     * Unlike stopTask, there is no service fallback here: every caller goes through
     * resolveAccessScope and needs MAINTENANCE_TASK_MANAGE. Ids are narrowed by rootTasksFirst, so
     * a listed sub task whose root is also listed is not passed on separately.
     */
    @Override
    public void resumeTask(MAINTENANCEAPI$ResumeTaskRequest request, RpcCall call) {
        AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
        accessContext.requirePermission(Permission.MAINTENANCE_TASK_MANAGE);
        Collection<TaskId> targetTaskIds = rootTasksFirst(request.getTaskIdList());

        // With no ids left, the reply goes out at once and the task manager is not called. The
        // loop below would do nothing in that case either, so the outcome is the same.
        if (targetTaskIds.isEmpty()) {
            call.sendResponse(MAINTENANCEAPI$ResumeTaskResponse.getDefaultInstance(), null);
            return;
        }
        for(TaskId taskId : targetTaskIds) {
            taskManager.resumeTask(taskId, accessContext.getUserNameBytes(), request.getAuditCommentBytes());
        }

        call.sendResponse(MAINTENANCEAPI$ResumeTaskResponse.getDefaultInstance(), null);
    }

    /**
     * Follows the same access rule and id narrowing as resumeTask. Each remaining id goes to
     * retryTask with the caller's user name and the audit comment.
     */
    @Override
    public void retryTask(MAINTENANCEAPI$RetryTaskRequest request, RpcCall call) {
        AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
        accessContext.requirePermission(Permission.MAINTENANCE_TASK_MANAGE);
        Collection<TaskId> targetTaskIds = rootTasksFirst(request.getTaskIdList());
        if (targetTaskIds.isEmpty()) {
            call.sendResponse(MAINTENANCEAPI$RetryTaskResponse.getDefaultInstance(), null);
            return;
        }
        for(TaskId taskId : targetTaskIds) {
            taskManager.retryTask(taskId, accessContext.getUserNameBytes(), request.getAuditCommentBytes());
        }

        call.sendResponse(MAINTENANCEAPI$RetryTaskResponse.getDefaultInstance(), null);
    }

    /**
     * Collects analyze reports from the sub tasks of one task. Management callers need
     * MAINTENANCE_TASK_GET; other callers must be services. AnalyzeReportsCallback receives the
     * request, which carries the volume uuid, and fills the response builder.
     */
    @Override
    public void getAnalyzeReports(MAINTENANCEAPI$GetAnalyzeReportsRequest request, RpcCall call) {
        if (requestAuthenticator.hasManagementAccess(call)) {
            AccessContext accessContext = requestAuthenticator.resolveAccessScope(call);
            accessContext.requirePermission(Permission.MAINTENANCE_TASK_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        // Both fields are checked on their raw bytes, so a missing volume uuid or task id fails
        // here with its own message before any lookup.
        RpcChecks.checkArgument(!request.getVolumeUuidBytes().isEmpty(), "Volume Uuid missing");
        RpcChecks.checkArgument(!request.getTaskIdBytes().isEmpty(), "Task Id missing");
        final TaskId taskId = TaskId.parse(request.getTaskId());
        MAINTENANCEAPI$GetAnalyzeReportsResponse$Builder responseBuilder = MAINTENANCEAPI$GetAnalyzeReportsResponse.newBuilder();
        AnalyzeReportsCallback analyzeReportsCallback = new AnalyzeReportsCallback(this, request, responseBuilder);

        // Only the sub tasks stored under the given id are visited, starting with no cursor.
        // Unlike getTasks, the id is used as given and is not reduced to its top-level root.
        SystemStateProvider.getState()
                .forEachDeviceIn(taskDatabase.getSubTaskIds(taskId),
                        null,
                        analyzeReportsCallback);

        call.sendResponse(responseBuilder.build(), null);
    }

    /**
     * Copies only the report HTML path from the progress record into a new API report. It returns
     * the unbuilt builder.
     */
    static MAINTENANCEAPI$AnalyzeVolumeReport$Builder toAnalyzeVolumeReport(
            MAINTENANCEDATAMODEL$AnalyzeVolumesProgress analyzeProgress) {

        MAINTENANCEAPI$AnalyzeVolumeReport$Builder analyzeVolumeReport = MAINTENANCEAPI$AnalyzeVolumeReport.newBuilder();
        analyzeVolumeReport.setReportFileHtml(analyzeProgress.getReportHtmlPath());

        return  analyzeVolumeReport;
    }
    
    /**
     * Collects the root tasks and those sub tasks whose root task is not among the given ids.
     */
    private static Collection<TaskId> rootTasksFirst(Collection<String> taskIds) {
        // The first pass records every single-component id, that is each root, so the second pass
        // can test a sub task's root against the whole list whatever the input order. Example: for
        // a root A, a sub task of A and a sub task of B, the result is A and the sub task of B.
        // Because the result is a HashSet, duplicates collapse and the iteration order is not the
        // input order.
        Set<TaskId> uniqueTaskIds = new HashSet<>();
        for (String id : taskIds) {
            TaskId taskId = TaskId.parse(id);
            if (taskId.isSingleComponent()) {
                uniqueTaskIds.add(taskId);
            }
        }
        for (String id : taskIds) {
            TaskId taskId = TaskId.parse(id);
            if (taskId.isSingleComponent()) {
                continue;
            }
            // Keeps a sub task only when its top-level root is not among the recorded roots.
            if (!uniqueTaskIds.contains(taskId.truncateToTopLevel())) {
                //task contains not-registered root task
                uniqueTaskIds.add(taskId);
            }
        }
        return uniqueTaskIds;
    }

    /**
     * Maps API types onto stored types, sometimes several to one. ENFORCE_VOLUME_PLACEMENT joins
     * ENFORCE_PLACEMENT and reads back as ENFORCE_PLACEMENT. UPDATE_FILE_SIZES joins SCRUB, and
     * the three file types join COPY_FILES_BATCH; for these, the detail is kept in scrub settings
     * or per-job copy settings, which toApiTaskType reads. API types with no case here, such as
     * TIERING or RETENTION_CLEANUP, fail with INVALID_ARGUMENTS, so they can be listed but not
     * started.
     */
    private static MAINTENANCEDATAMODEL$TaskType toDataModelTaskType(MAINTENANCEAPI$TaskType type)
            throws ErrorResponseException {
        switch (type) {
            case CLEANUP:
                return MAINTENANCEDATAMODEL$TaskType.CLEANUP;
            case REGENERATE:
                return MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE;
            case DRAIN:
                return MAINTENANCEDATAMODEL$TaskType.DRAIN_DEVICE;
            case ENFORCE_PLACEMENT:
            case ENFORCE_VOLUME_PLACEMENT:
                return MAINTENANCEDATAMODEL$TaskType.ENFORCE_PLACEMENT;
            case SCRUB:
            case UPDATE_FILE_SIZES:
                return MAINTENANCEDATAMODEL$TaskType.SCRUB;
            case REBALANCE_DATA_DEVICES:
                return MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICES;
            case REBALANCE_METADATA_DEVICES:
                return MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA;
            case CATCH_UP:
                return MAINTENANCEDATAMODEL$TaskType.CATCH_UP;
            case FSTRIM:
                return MAINTENANCEDATAMODEL$TaskType.FSTRIM;
            case MAKE_DEVICE:
                return MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICES;
            case ERASE_VOLUMES:
                return MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUMES;
            case ERASE_SNAPSHOTS:
                return MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOTS;
            case DELETE_FILES_IN_VOLUMES:
                return MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUMES;
            case COPY_FILES:
            case MOVE_FILES:
            case RECODE_FILES:
                return MAINTENANCEDATAMODEL$TaskType.COPY_FILES_BATCH;
            case RELEASE_ROLLOUT:
                return MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUTS;
            case ANALYZE_VOLUMES:
                return MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUMES;
            case REACCOUNT_VOLUMES:
                return MAINTENANCEDATAMODEL$TaskType.REACCOUNT_VOLUMES;
            case UPDATE_DATABASE_SCHEMA:
                return MAINTENANCEDATAMODEL$TaskType.UPDATE_VOLUMES;
            case CHECK_FILES:
                return MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUMES;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported task type: " + type);
        }
    }

    /**
     * Validates the utilization percentages, then turns them into free-space fractions with the
     * ends swapped: the overutilized limit becomes the lower free-space bound and the
     * underutilized limit the upper one. Example with 10 and 80: the checks 5 <= 10, 80 <= 95 and
     * 10 + 5 <= 80 pass, giving lower 1 - 0.80 = 0.2 and upper 1 - 0.10 = 0.9. Dividing by 100d
     * avoids the integer division that would give 0.
     */
    private static MAINTENANCEDATAMODEL$RebalanceSettings toRebalanceSettings(MAINTENANCEAPI$RebalanceSettings settings) {
        RpcChecks.checkArgument(underutilizedThreshold.get() <= settings.getUnderutilizedThresholdPercentage(),
                "Rebalance underutilized threshold percentage is out of range: "
                        + settings.getUnderutilizedThresholdPercentage() + " < " + underutilizedThreshold.get() + " (constant)");
        RpcChecks.checkArgument(settings.getOverutilizedThresholdPercentage() <= overutilizedThreshold.get(),
                "Rebalance overutilized threshold percentage is out of range: "
                        + settings.getOverutilizedThresholdPercentage() + " > " + overutilizedThreshold.get() + " (constant)");
        // Minimum-distance check. With 50 and 54 it fails, because 50 + 5 > 54.
        RpcChecks.checkArgument(settings.getUnderutilizedThresholdPercentage() + utilizationMinimalDistance.get() <= settings.getOverutilizedThresholdPercentage(),
                "Rebalance underutilized and overutilized threshold percentages fall short of the required minimal distance: "
                        + settings.getUnderutilizedThresholdPercentage() + " > " + settings.getOverutilizedThresholdPercentage()
                        + " - " + utilizationMinimalDistance.get() + " (constant)");
        // maxBytesToMove is copied unchecked; only the two percentages are validated.
        return MAINTENANCEDATAMODEL$RebalanceSettings.newBuilder()
                .setFreeSpaceLowerBoundaryFraction((float) (1 - settings.getOverutilizedThresholdPercentage() / 100d))
                .setFreeSpaceUpperBoundaryFraction((float) (1 - settings.getUnderutilizedThresholdPercentage() / 100d))
                .setMaxBytesToMove(settings.getMaxBytesToMove())
                .build();
    }

    /**
     * Accepts only a positive downtime begin timestamp, so 0, which is also what an unset proto
     * field reads as, is rejected.
     */
    private static MAINTENANCEDATAMODEL$CatchUpSettings toCatchUpSettings(MAINTENANCEAPI$CatchUpSettings settings) {
        RpcChecks.checkArgument(settings.getDowntimeBeginTimestampMs() > 0,
                "Invalid downtime begin timestamp: %d",
                settings.getDowntimeBeginTimestampMs());
        return MAINTENANCEDATAMODEL$CatchUpSettings.newBuilder()
                .setDowntimeBeginTimestampMs(settings.getDowntimeBeginTimestampMs())
                .build();
    }

    /**
     * Carries over only the consistency-check-only flag.
     */
    private static MAINTENANCEDATAMODEL$ScrubSettings toScrubSettings(
            MAINTENANCEAPI$ScrubSettings apiSettings) {
        return MAINTENANCEDATAMODEL$ScrubSettings.newBuilder()
                .setEcConsistencyCheckOnly(apiSettings.getEcConsistencyCheckOnly())
                .build();
    }

    /**
     * The two enum fields go through the checked mappers below, so one unmapped file system or
     * device type fails the whole conversion with INVALID_ARGUMENTS.
     */
    private static MAINTENANCEDATAMODEL$MakeDeviceSettings toDataModelMakeDeviceSettings(
            MAINTENANCEAPI$MakeDeviceSettings settings) throws ErrorResponseException {
        return MAINTENANCEDATAMODEL$MakeDeviceSettings.newBuilder()
                .setServiceUuid(settings.getServiceUuid())
                .setFsType(toDataModelFsType(settings.getFsType()))
                .setDeviceType(toDataModelDeviceType(settings.getDeviceType()))
                .setDevicePath(settings.getDevicePath())
                .addAllInitialDeviceTag(settings.getInitialDeviceTagList())
                .build();
    }

    /**
     * Accepts EXT4 and XFS; any other value fails with INVALID_ARGUMENTS.
     */
    private static MAINTENANCEDATAMODEL$MakeDeviceSettings$FsType toDataModelFsType(
            MAINTENANCEAPI$MakeDeviceSettings$FsType fsType) throws ErrorResponseException {
        switch (fsType) {
            case EXT4:
                return MAINTENANCEDATAMODEL$MakeDeviceSettings$FsType.EXT4;
            case XFS:
                return MAINTENANCEDATAMODEL$MakeDeviceSettings$FsType.XFS;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported file system type: %s", fsType);
        }
    }

    /**
     * Accepts DATA, METADATA and REGISTRY; any other value fails with INVALID_ARGUMENTS.
     */
    private static MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType toDataModelDeviceType(
            MAINTENANCEAPI$MakeDeviceSettings$DeviceType deviceType) throws ErrorResponseException {
        switch (deviceType) {
            case DATA:
                return MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType.DATA;
            case METADATA:
                return MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType.METADATA;
            case REGISTRY:
                return MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType.REGISTRY;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported device type: %s", deviceType);
        }
    }

    /**
     * Converts each job in request order, so job indexes match between the request and the stored
     * settings. The task type must be one of the three file types, or the job conversion throws
     * UnsupportedOperationException.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings toDataModelCopyFilesSettings(MAINTENANCEAPI$TaskType taskType, MAINTENANCEAPI$CopyFilesSettings settings) {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Builder dataModelCopyFilesSettings = MAINTENANCEDATAMODEL$CopyFilesSettings.newBuilder();
        for(MAINTENANCEAPI$CopyFilesSettings$Job job : settings.getJobList()) {
            dataModelCopyFilesSettings.addJob(toDataModelCopyFilesJob(taskType, job));
        }
        return dataModelCopyFilesSettings.build();
    }

    /**
     * Copies each optional field only when it is set, then lets the task type decide the commit
     * action, overriding what the caller sent. All three file types are stored as
     * COPY_FILES_BATCH, so these per-job settings are what remain to tell them apart.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job toDataModelCopyFilesJob(MAINTENANCEAPI$TaskType taskType, MAINTENANCEAPI$CopyFilesSettings$Job jobSettings) {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Builder job = MAINTENANCEDATAMODEL$CopyFilesSettings$Job.newBuilder();
        if (jobSettings.hasSource()) {
            job.setSource(toDataModelLocation(jobSettings.getSource()));
        }
        if (jobSettings.hasDestination()) {
            job.setDestination(toDataModelLocation(jobSettings.getDestination()));
        }
        for (int i = 0; i < jobSettings.getFilterCount(); i++) {
            job.addFilter(toDataModelFilter(jobSettings.getFilter(i)));
        }
        if (jobSettings.hasDestinationFileSettings()) {
            job.setDestinationFileSettings(toDataModelDestinationFileSettings(
                    jobSettings.getDestinationFileSettings()));
        }
        if (jobSettings.hasCommitAction()) {
            job.setCommitAction(toDataModelCommitAction(jobSettings.getCommitAction()));
        }
        switch (taskType) {
            // For a copy between different volumes, any commit action the caller set is kept as
            // given.
            case COPY_FILES:
                // copies within the same volume get no commit action
                if (jobSettings.getSource().getPeldavik().getVolumeBytes().equals(
                        jobSettings.getDestination().getPeldavik().getVolumeBytes())) {
                    job.clearCommitAction();
                }
                break;
            case MOVE_FILES:
                // moves always delete the source file
                job.setCommitAction(toDataModelCommitAction(MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction.DELETE_SOURCE_FILE));
                break;
            case RECODE_FILES:
                // recodes never carry a commit action
                job.clearCommitAction();
                break;
            // Reached for any non-file type. Callers must therefore check fileTaskTypes first, as
            // toTaskDescriptor does.
            default:
                throw new UnsupportedOperationException("Unsupported files task type " + taskType);
        }
        // The two failure flags and the concurrency limit are copied only when present, so an
        // absent one stays unset in the stored job rather than becoming false or zero.
        if (jobSettings.hasDoNotFailOnModifiedFiles()) {
            job.setDoNotFailOnModifiedFiles(jobSettings.getDoNotFailOnModifiedFiles());
        }
        if (jobSettings.hasDoNotFailOnAnyError()) {
            job.setDoNotFailOnAnyError(jobSettings.getDoNotFailOnAnyError());
        }
        if (jobSettings.hasMaxConcurrency()) {
            job.setMaxConcurrency(jobSettings.getMaxConcurrency());
        }
        return job.build();

    }

    /**
     * Only the nested location variant is carried over. A location without it converts to an empty
     * location.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location toDataModelLocation(MAINTENANCEAPI$CopyFilesSettings$Job$Location source) {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Builder location = MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location.newBuilder();
        if (source.hasPeldavik()) {
            location.setPeldavik(toDataModelPeldavikLocation(source.getPeldavik()));
        }
        return location.build();
    }

    /**
     * Registries are copied one at a time as raw bytes, in their original order. Volume and path
     * are copied only when set.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik toDataModelPeldavikLocation(MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik source) {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik$Builder peldavikLocation = MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik.newBuilder();
        for(int i = 0; i < source.getRegistryCount(); i++) {
            peldavikLocation.addRegistryBytes(source.getRegistryBytes(i));
        }
        if (source.hasVolume()) {
            peldavikLocation.setVolumeBytes(source.getVolumeBytes());
        }
        if (source.hasPath()) {
            peldavikLocation.setPathBytes(source.getPathBytes());
        }
        return peldavikLocation.build();
    }

    /**
     * Type, operator and value are each copied only when present, so a partly filled filter stays
     * partly filled.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter toDataModelFilter(MAINTENANCEAPI$CopyFilesSettings$Job$Filter filterSettings) {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Builder filter = MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter.newBuilder();
        if (filterSettings.hasType()) {
            filter.setType(toDataModelFilterType(filterSettings.getType()));
        }
        if (filterSettings.hasOperator()) {
            filter.setOperator(toDataModelFilterOperator(filterSettings.getOperator()));
        }
        if (filterSettings.hasValue()) {
            filter.setValue(filterSettings.getValue());
        }
        return filter.build();
    }

    /**
     * Maps the three filter types by name. Any other value throws UnsupportedOperationException
     * rather than the RPC error the task-type mappers raise.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Type toDataModelFilterType(MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Type source) {
        switch (source) {
            case CURRENT_FILE_SIZE:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Type.CURRENT_FILE_SIZE;
            case LAST_ACCESS_AGE_S:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Type.LAST_ACCESS_AGE_S;
            case LAST_MODIFICATION_AGE_S:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Type.LAST_MODIFICATION_AGE_S;
            default:
                throw new UnsupportedOperationException("Unknown copy job filter type: " + source);
        }
    }

    /**
     * Maps the five comparison operators one to one by name; any other value throws
     * UnsupportedOperationException.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator toDataModelFilterOperator(MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator source) {
        switch (source) {
            case SMALLER_THAN:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator.SMALLER_THAN;
            case LARGER_THAN:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator.LARGER_THAN;
            case EQUALS:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator.EQUALS;
            case SMALLER_THAN_OR_EQUAL_TO:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator.SMALLER_THAN_OR_EQUAL_TO;
            case LARGER_THAN_OR_EQUAL_TO:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator.LARGER_THAN_OR_EQUAL_TO;
            default:
                throw new UnsupportedOperationException("Unknown copy job filter operator: "+ source);
        }
    }

    /**
     * Copies create behavior and redundancy setting only when each is present.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings toDataModelDestinationFileSettings(MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings source) {
        MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$Builder destinationFileSettings = MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings.newBuilder();
        if (source.hasCreateBehavior()) {
            destinationFileSettings.setCreateBehavior(toDataModelCreateBehavior(source.getCreateBehavior()));
        }
        if (source.hasRedundancySetting()) {
            destinationFileSettings.setRedundancySetting(toDataModelRedundancySetting(source.getRedundancySetting()));
        }
        return destinationFileSettings.build();
    }

    /**
     * Maps the three create behaviors by name; any other value throws
     * UnsupportedOperationException.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior toDataModelCreateBehavior(MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior source) {
        switch (source) {
            case FAIL_IF_FILE_EXISTS:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.FAIL_IF_FILE_EXISTS;
            case OVERWRITE_EXISTING_FILE:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.OVERWRITE_EXISTING_FILE;
            case OVERWRITE_EXISTING_FILE_IF_OLDER:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.OVERWRITE_EXISTING_FILE_IF_OLDER;
            default:
                throw new UnsupportedOperationException("Unknown create behavior: " + source);
        }
    }

    /**
     * Only APPLY_DESTINATION_POLICY_RULES is accepted.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting toDataModelRedundancySetting(MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting source) {
        switch (source) {
            case APPLY_DESTINATION_POLICY_RULES:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting.APPLY_DESTINATION_POLICY_RULES;
            default:
                throw new UnsupportedOperationException("Unknown redundancy setting: " + source);
        }
    }

    /**
     * Only DELETE_SOURCE_FILE is accepted. toDataModelCopyFilesJob also calls this to force that
     * action onto move jobs.
     */
    static MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction toDataModelCommitAction(MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction source) {
        switch (source) {
            case DELETE_SOURCE_FILE:
                return MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction.DELETE_SOURCE_FILE;
            default:
                throw new UnsupportedOperationException("Unknown commit action: " + source);
        }
    }

    /**
     * Parses ids in order and skips any that fail to parse. Duplicates are kept, and the result is
     * a raw List of TaskId.
     */
    private static List parseTaskIds(List<String> taskIds) {
        List<TaskId> uniqueTaskIds = new ArrayList<>();
        for (String id : taskIds) {
            TaskId taskId = TaskId.parse(id);
            if (taskId == null) {
                continue;
            }
            uniqueTaskIds.add(taskId);
        }

        return uniqueTaskIds;
    }

    /**
     * Builds the stored descriptor. It always sets the mapped type and the device and volume
     * restrictions, then only the settings block matching the type, then a priority. Settings
     * meant for other types are ignored, so a SCRUB request carrying rebalance settings stores
     * none of them. Rebalance, scrub, make-device and copy settings are optional; catch-up
     * settings are required.
     */
    static MAINTENANCEDATAMODEL$TaskDescriptor toTaskDescriptor(final MAINTENANCEAPI$StartTaskRequest request)
            throws ErrorResponseException {

        RpcChecks.checkArgument(request.hasTaskType(), "No valid task type specified.");

        MAINTENANCEDATAMODEL$TaskDescriptor$Builder descriptor = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(toDataModelTaskType(request.getTaskType()))
                .addAllRestrictToDevices(request.getTargetDeviceList())
                .addAllRestrictToVolumes(request.getTargetVolumeList());

        if (request.getTaskType() == MAINTENANCEAPI$TaskType.REBALANCE_DATA_DEVICES && request.hasRebalanceSettings()) {
            descriptor.setRebalanceSettings(toRebalanceSettings(request.getRebalanceSettings()));
        }
        // Catch-up is the one type whose settings must be present; the request is rejected before
        // any conversion if they are missing.
        if (request.getTaskType() == MAINTENANCEAPI$TaskType.CATCH_UP) {
            RpcChecks.checkArgument(request.hasCatchUpSettings(),
                    "Mandatory catch up task parameters downtime begin and downtime end are not set.");
            descriptor.setCatchUpSettings(toCatchUpSettings(request.getCatchUpSettings()));
        }
        if (request.getTaskType() == MAINTENANCEAPI$TaskType.SCRUB && request.hasScrubSettings()) {
            descriptor.setScrubSettings(toScrubSettings(request.getScrubSettings()));
        }
        // UPDATE_FILE_SIZES is stored as SCRUB, and this flag is what toApiTaskType reads to
        // report it as UPDATE_FILE_SIZES again. Scrub settings sent with this type are not used.
        if (request.getTaskType() == MAINTENANCEAPI$TaskType.UPDATE_FILE_SIZES) {
            descriptor.setScrubSettings(MAINTENANCEDATAMODEL$ScrubSettings.newBuilder()
                    .setUpdateFileSizesOnly(true));
        }
        if (request.getTaskType() == MAINTENANCEAPI$TaskType.MAKE_DEVICE && request.hasMakeDeviceSettings()) {
            descriptor.setMakeDeviceSettings(toDataModelMakeDeviceSettings(request.getMakeDeviceSettings()));
        }
        // Copy settings are converted only for the three file types, and only when present. This
        // guard keeps toDataModelCopyFilesJob from reaching its unsupported-type branch.
        if (fileTaskTypes.contains(request.getTaskType()) && request.hasCopyFilesSettings()) {
            descriptor.setCopyFilesSettings(toDataModelCopyFilesSettings(request.getTaskType(), request.getCopyFilesSettings()));
        }
        // For this type the settings are converted without a presence check.
        if (request.getTaskType() == MAINTENANCEAPI$TaskType.DELETE_FILES_IN_VOLUMES) {
            descriptor.setDeleteFilesSettings(toDataModelDeleteFilesSettings(request.getDeleteFilesSettings()));
        }
        if (request.getTaskType() == MAINTENANCEAPI$TaskType.UPDATE_DATABASE_SCHEMA) {
            // fixed, above all user-selectable priorities
            descriptor.setTaskPriority(updateSchemaTaskPriority);
        } else {
            // Example: HIGH becomes 20, and NORMAL becomes the configured manual priority.
            descriptor.setTaskPriority(toPriorityValue(request.getTaskPriority()));
        }
        return descriptor.build();
    }

    private static MAINTENANCEDATAMODEL$DeleteFilesSettings toDataModelDeleteFilesSettings(MAINTENANCEAPI$DeleteFilesSettings apiDeleteFilesSettings) {
        return MAINTENANCEDATAMODEL$DeleteFilesSettings.newBuilder()
                .setDirectoryPath(apiDeleteFilesSettings.getDirectoryPath())
                .build();
    }

    /**
     * PREEMPTING and CANCELING both read as CANCELLING in the API. An unmapped state raises
     * INVALID_ARGUMENTS, which is rethrown unchecked, so this public method declares no checked
     * exception.
     */
    public static MAINTENANCEAPI$TaskState toApiTaskState(MAINTENANCEDATAMODEL$TaskState$State state) {
        try {
            switch (state) {
            case SCHEDULED:
                return MAINTENANCEAPI$TaskState.SCHEDULED;
            case QUEUED:
                return MAINTENANCEAPI$TaskState.QUEUED;
            case RUNNING:
                return MAINTENANCEAPI$TaskState.RUNNING;
            case FINISHED:
                return MAINTENANCEAPI$TaskState.FINISHED;
            case FAILED:
                return MAINTENANCEAPI$TaskState.FAILED;
            case PREEMPTING:
            case CANCELING:
                return MAINTENANCEAPI$TaskState.CANCELLING;
            case CANCELED:
                return MAINTENANCEAPI$TaskState.CANCELED;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported task state: %s", state);
            }
        } catch (ErrorResponseException e) {
            // sneakyThrow never returns. The throw keyword only tells the compiler that this path
            // ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Folds the many stored types, including per-device and per-volume child types, into the API
     * type a user would start. Two cases look into settings: scrub reads the update-file-sizes
     * flag, and placement reads the tiering-only flag, which yields TIERING, a type
     * toDataModelTaskType cannot start. Errors are rethrown unchecked.
     */
    public static MAINTENANCEAPI$TaskType toApiTaskType(MaintenanceTask task) {
        try {
            switch (task.getTaskType()) {
            case CATCH_UP:
            case CATCH_UP_METADATA:
            case CATCH_UP_DATA:
            case CATCH_UP_METADATA_DEVICE:
            case CATCH_UP_DATA_DEVICE:
                return MAINTENANCEAPI$TaskType.CATCH_UP;
            case CHECK_FILES_IN_VOLUME:
            case CHECK_FILES_IN_VOLUMES:
                return MAINTENANCEAPI$TaskType.CHECK_FILES;
            case CLEANUP:
            case CLEANUP_DATA_DEVICE:
            case CLEANUP_METADATA_DEVICE:
            case CLEANUP_REGISTRY_DEVICE:
            case CLEANUP_VOLUME:
                return MAINTENANCEAPI$TaskType.CLEANUP;
            case SCRUB:
            case SCRUB_VOLUME:
                if (task.getScrubSettings().getUpdateFileSizesOnly()) {
                    return MAINTENANCEAPI$TaskType.UPDATE_FILE_SIZES;
                }
                return MAINTENANCEAPI$TaskType.SCRUB;
            case DRAIN_DEVICE:
            case OBSOLETE_REMOVE_DEVICE:
            case DRAIN_DATA_DEVICE:
            case DRAIN_METADATA_DEVICE:
            case DRAIN_REGISTRY_DEVICE:
                return MAINTENANCEAPI$TaskType.DRAIN;
            case REGENERATE_DEVICE:
            case REGENERATE_DATA_DEVICE:
            case REGENERATE_METADATA_DEVICE:
            case REGENERATE_REGISTRY_DEVICE:
                return MAINTENANCEAPI$TaskType.REGENERATE;
            case ENFORCE_FILE_PLACEMENT:
            case ENFORCE_PLACEMENT:
            case ENFORCE_REGISTRY_PLACEMENT:
            case ENFORCE_VOLUME_FILE_PLACEMENT:
            case ENFORCE_VOLUME_PLACEMENT:
               if (task.getEnforcePlacementSettings().getTieringOnly()) {
                    return MAINTENANCEAPI$TaskType.TIERING;
               } else {
                   return MAINTENANCEAPI$TaskType.ENFORCE_PLACEMENT;
               }
            case REBALANCE_DATA_DEVICES:
            case REBALANCE_DATA_DEVICE:
                return MAINTENANCEAPI$TaskType.REBALANCE_DATA_DEVICES;
            case REBALANCE_METADATA:
            case REBALANCE_METADATA_DEVICES:
                return MAINTENANCEAPI$TaskType.REBALANCE_METADATA_DEVICES;
            case FSTRIM:
            case FSTRIM_DEVICE:
                return MAINTENANCEAPI$TaskType.FSTRIM;
            case MAKE_DEVICES:
            case MAKE_DEVICE:
                return MAINTENANCEAPI$TaskType.MAKE_DEVICE;
            case ERASE_VOLUMES:
            case ERASE_VOLUME:
                return MAINTENANCEAPI$TaskType.ERASE_VOLUMES;
            case ERASE_SNAPSHOTS:
            case ERASE_SNAPSHOT:
                return MAINTENANCEAPI$TaskType.ERASE_SNAPSHOTS;
            case DELETE_FILES_IN_VOLUMES:
            case DELETE_FILES_IN_VOLUME:
                return MAINTENANCEAPI$TaskType.DELETE_FILES_IN_VOLUMES;
            // A batch reports the common type of its jobs. Jobs resolving to MOVE_FILES and
            // MOVE_FILES give MOVE_FILES. MOVE_FILES followed by RECODE_FILES returns COPY_FILES
            // as soon as the second job differs. A batch with no jobs also gives COPY_FILES.
            case COPY_FILES_BATCH:
                MAINTENANCEAPI$TaskType overall = null;
                for(MAINTENANCEDATAMODEL$CopyFilesSettings$Job job : task.getCopyFilesSettings().getJobList()) {
                    final MAINTENANCEAPI$TaskType forJob = resolveCopyJobTaskType(job);
                    if (overall == null) {
                        overall = forJob;
                    } else if (overall != forJob) {
                        return MAINTENANCEAPI$TaskType.COPY_FILES;
                    }
                }
                return overall == null ? MAINTENANCEAPI$TaskType.COPY_FILES : overall;
            case COPY_FILES:
                // Expects exactly one job. The assertion is checked only when the JVM runs with
                // assertions enabled.
                assert task.getCopyFilesSettings().getJobCount() == 1 :
                        "Copy job settings expected one job, but got: " + task.getCopyFilesSettings().getJobCount();
                return resolveCopyJobTaskType(task.getCopyFilesSettings().getJob(0));
            case RELEASE_ROLLOUTS:
            case RELEASE_ROLLOUT:
                return MAINTENANCEAPI$TaskType.RELEASE_ROLLOUT;
            case ANALYZE_VOLUME:
            case ANALYZE_VOLUMES:
                return MAINTENANCEAPI$TaskType.ANALYZE_VOLUMES;
            case REACCOUNT_VOLUME:
            case REACCOUNT_VOLUMES:
                return MAINTENANCEAPI$TaskType.REACCOUNT_VOLUMES;
            case UPDATE_VOLUME:
            case UPDATE_VOLUMES:
                return MAINTENANCEAPI$TaskType.UPDATE_DATABASE_SCHEMA;
            case RETENTION_CLEANUP_VOLUME:
            case RETENTION_CLEANUP_VOLUMES:
                return MAINTENANCEAPI$TaskType.RETENTION_CLEANUP;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported task type: %s", task.getTaskType());
            }
        } catch (ErrorResponseException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reverses toDataModelMakeDeviceSettings when stored tasks are read. Its enum mappers rethrow
     * failures unchecked, so this method declares no checked exception.
     */
    public static MAINTENANCEAPI$MakeDeviceSettings toApiMakeDeviceSettings(
            MAINTENANCEDATAMODEL$MakeDeviceSettings dataModelMakeDeviceSettings) {
        return MAINTENANCEAPI$MakeDeviceSettings.newBuilder()
                .setServiceUuid(dataModelMakeDeviceSettings.getServiceUuid())
                .setFsType(toApiFsType(dataModelMakeDeviceSettings.getFsType()))
                .setDeviceType(toApiDeviceType(dataModelMakeDeviceSettings.getDeviceType()))
                .setDevicePath(dataModelMakeDeviceSettings.getDevicePath())
                .addAllInitialDeviceTag(dataModelMakeDeviceSettings.getInitialDeviceTagList())
                .build();
    }

    /**
     * Maps DATA, METADATA and REGISTRY back by name. Any other value raises INVALID_ARGUMENTS,
     * which is rethrown unchecked.
     */
    private static MAINTENANCEAPI$MakeDeviceSettings$DeviceType toApiDeviceType(
            MAINTENANCEDATAMODEL$MakeDeviceSettings$DeviceType dataModelDeviceType) {
        try {
            switch (dataModelDeviceType) {
            case DATA:
                return MAINTENANCEAPI$MakeDeviceSettings$DeviceType.DATA;
            case METADATA:
                return MAINTENANCEAPI$MakeDeviceSettings$DeviceType.METADATA;
            case REGISTRY:
                return MAINTENANCEAPI$MakeDeviceSettings$DeviceType.REGISTRY;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported device type: " + dataModelDeviceType);
            }
        } catch (ErrorResponseException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Maps EXT4 and XFS back by name. Any other value raises INVALID_ARGUMENTS, which is rethrown
     * unchecked.
     */
    private static MAINTENANCEAPI$MakeDeviceSettings$FsType toApiFsType(
            MAINTENANCEDATAMODEL$MakeDeviceSettings$FsType dataModelFsType) {
        try {
            switch (dataModelFsType) {
            case EXT4:
                return MAINTENANCEAPI$MakeDeviceSettings$FsType.EXT4;
            case XFS:
                return MAINTENANCEAPI$MakeDeviceSettings$FsType.XFS;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported file system type: " + dataModelFsType);
            }
        } catch (ErrorResponseException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rebuilds the API copy settings job by job, in stored order.
     */
    public static MAINTENANCEAPI$CopyFilesSettings toApiCopyFilesSettings(MAINTENANCEDATAMODEL$CopyFilesSettings dataModelCopyFilesSettings) {
        MAINTENANCEAPI$CopyFilesSettings$Builder copyFilesSettings = MAINTENANCEAPI$CopyFilesSettings.newBuilder();
        for(MAINTENANCEDATAMODEL$CopyFilesSettings$Job job : dataModelCopyFilesSettings.getJobList()) {
            copyFilesSettings.addJob(toApiCopyFilesJob(job));
        }
        return copyFilesSettings.build();
    }

    /**
     * Maps back the source, destination, filters, destination file settings and commit action,
     * each only when present. The two failure flags and the concurrency limit are not among the
     * fields read here.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job toApiCopyFilesJob(MAINTENANCEDATAMODEL$CopyFilesSettings$Job job) {
        MAINTENANCEAPI$CopyFilesSettings$Job$Builder apiJob = MAINTENANCEAPI$CopyFilesSettings$Job.newBuilder();
        if (job.hasSource()) {
            apiJob.setSource(toApiLocation(job.getSource()));
        }
        if (job.hasDestination()) {
            apiJob.setDestination(toApiLocation(job.getDestination()));
        }
        for (int i = 0; i < job.getFilterCount(); i++) {
            apiJob.addFilter(toApiFilter(job.getFilter(i)));
        }
        if (job.hasDestinationFileSettings()) {
            apiJob.setDestinationFileSettings(toApiDestinationFileSettings(job.getDestinationFileSettings()));
        }
        if (job.hasCommitAction()) {
            apiJob.setCommitAction(toApiCommitAction(job.getCommitAction()));
        }
        return apiJob.build();
    }

    /**
     * Only the nested location variant is carried back.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$Location toApiLocation(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location source) {
        MAINTENANCEAPI$CopyFilesSettings$Job$Location$Builder apiLocation = MAINTENANCEAPI$CopyFilesSettings$Job$Location.newBuilder();
        if (source.hasPeldavik()) {
            apiLocation.setPeldavik(toApiPeldavikLocation(source.getPeldavik()));
        }
        return apiLocation.build();
    }

    /**
     * Registries are copied in order as raw bytes; volume and path only when set.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik toApiPeldavikLocation(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik source) {
        MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik$Builder peldavikLocation = MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik.newBuilder();
        for(int i = 0; i < source.getRegistryCount(); i++) {
            peldavikLocation.addRegistryBytes(source.getRegistryBytes(i));
        }
        if (source.hasVolume()) {
            peldavikLocation.setVolumeBytes(source.getVolumeBytes());
        }
        if (source.hasPath()) {
            peldavikLocation.setPathBytes(source.getPathBytes());
        }
        return peldavikLocation.build();
    }

    /**
     * Type, operator and value are each copied back only when present.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$Filter toApiFilter(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter source) {
        MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Builder filter = MAINTENANCEAPI$CopyFilesSettings$Job$Filter.newBuilder();
        if (source.hasType()) {
            filter.setType(toApiFilterType(source.getType()));
        }
        if (source.hasOperator()) {
            filter.setOperator(toApiFilterOperator(source.getOperator()));
        }
        if (source.hasValue()) {
            filter.setValue(source.getValue());
        }
        return filter.build();
    }

    /**
     * Reverses toDataModelFilterType; any other value throws UnsupportedOperationException.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Type toApiFilterType(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Type source) {
        switch (source) {
            case CURRENT_FILE_SIZE:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Type.CURRENT_FILE_SIZE;
            case LAST_ACCESS_AGE_S:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Type.LAST_ACCESS_AGE_S;
            case LAST_MODIFICATION_AGE_S:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Type.LAST_MODIFICATION_AGE_S;
            default:
                throw new UnsupportedOperationException("Unknown copy job filter type: " + source);
        }
    }

    /**
     * Reverses toDataModelFilterOperator for the same five operators.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator toApiFilterOperator(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter$Operator source) {
        switch (source) {
            case SMALLER_THAN:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator.SMALLER_THAN;
            case LARGER_THAN:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator.LARGER_THAN;
            case EQUALS:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator.EQUALS;
            case SMALLER_THAN_OR_EQUAL_TO:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator.SMALLER_THAN_OR_EQUAL_TO;
            case LARGER_THAN_OR_EQUAL_TO:
                return MAINTENANCEAPI$CopyFilesSettings$Job$Filter$Operator.LARGER_THAN_OR_EQUAL_TO;
            default:
                throw new UnsupportedOperationException("Unknown copy job filter operator: "+ source);
        }
    }

    /**
     * Copies create behavior and redundancy setting back only when each is present.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings toApiDestinationFileSettings(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings source) {
        MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$Builder destinationFileSettings = MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings.newBuilder();
        if (source.hasCreateBehavior()) {
            destinationFileSettings.setCreateBehavior(toApiCreateBehavior(source.getCreateBehavior()));
        }
        if (source.hasRedundancySetting()) {
            destinationFileSettings.setRedundancySetting(toApiRedundancySetting(source.getRedundancySetting()));
        }
        return destinationFileSettings.build();
    }

    /**
     * Reverses toDataModelCreateBehavior for the same three behaviors.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior toApiCreateBehavior(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior source) {
        switch (source) {
            case FAIL_IF_FILE_EXISTS:
                return MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.FAIL_IF_FILE_EXISTS;
            case OVERWRITE_EXISTING_FILE:
                return MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.OVERWRITE_EXISTING_FILE;
            case OVERWRITE_EXISTING_FILE_IF_OLDER:
                return MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.OVERWRITE_EXISTING_FILE_IF_OLDER;
            default:
                throw new UnsupportedOperationException("Unknown create behavior: " + source);
        }
    }

    /**
     * Only APPLY_DESTINATION_POLICY_RULES maps back.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting toApiRedundancySetting(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting source) {
        switch (source) {
            case APPLY_DESTINATION_POLICY_RULES:
                return MAINTENANCEAPI$CopyFilesSettings$Job$DestinationFileSettings$RedundancySetting.APPLY_DESTINATION_POLICY_RULES;
            default:
                throw new UnsupportedOperationException("Unknown redundancy setting: " + source);
        }
    }

    /**
     * Only DELETE_SOURCE_FILE maps back.
     */
    private static MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction toApiCommitAction(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$CommitAction source) {
        switch (source) {
            case DELETE_SOURCE_FILE:
                return MAINTENANCEAPI$CopyFilesSettings$Job$CommitAction.DELETE_SOURCE_FILE;
            default:
                throw new UnsupportedOperationException("Unknown commit action: " + source);
        }
    }

    /**
     * Copies the directory path as raw bytes, and only when it is present.
     */
    public static MAINTENANCEAPI$DeleteFilesSettings toApiDeleteFilesSettings(MAINTENANCEDATAMODEL$DeleteFilesSettings dataModelDeleteFilesSettings) {
        MAINTENANCEAPI$DeleteFilesSettings$Builder apiDeleteFilesSettings = MAINTENANCEAPI$DeleteFilesSettings.newBuilder();
        if (dataModelDeleteFilesSettings.hasDirectoryPath()) {
            apiDeleteFilesSettings.setDirectoryPathBytes(dataModelDeleteFilesSettings.getDirectoryPathBytes());
        }
        return apiDeleteFilesSettings.build();
    }

    /**
     * Sorts a stored priority into buckets with lower bounds 40, 20, 0 and -20. Examples: 99 gives
     * VERY_HIGH, 25 HIGH, 0 NORMAL, -20 LOW and -21 VERY_LOW. The values toPriorityValue gives for
     * VERY_HIGH, HIGH, LOW and VERY_LOW each land back in their own bucket.
     */
    public static MAINTENANCEAPI$TaskPriority toTaskPriority(int priority){
        if (priority >= 40){
            return MAINTENANCEAPI$TaskPriority.VERY_HIGH;
        } else if (priority >= 20) {
            return MAINTENANCEAPI$TaskPriority.HIGH;
        } else if (priority >= 0) {
            return MAINTENANCEAPI$TaskPriority.NORMAL;
        } else if (priority >= -20 ){
            return MAINTENANCEAPI$TaskPriority.LOW;
        } else {
            return MAINTENANCEAPI$TaskPriority.VERY_LOW;
        }
    }

    /**
     * Converts a requested priority to the stored value. NORMAL uses the configured manual
     * priority instead of a fixed number, so its bucket on reading depends on that setting: a
     * configured 25 would read back as HIGH.
     */
    private static int toPriorityValue(MAINTENANCEAPI$TaskPriority priority){
        switch (priority){
            case VERY_HIGH:
                return 40;
            case HIGH:
                return 20;
            case LOW:
                return -20;
            case VERY_LOW:
                return -40;
            case NORMAL:
                return manualTaskPriority.get();
            // Any other enum value gets -99, which toTaskPriority reports as VERY_LOW.
            default:
                return -99;
        }
    }

    /**
     * Classifies a stored job through CopyFiles.action and returns the matching API type. Any
     * other action raises INVALID_ARGUMENTS, which toApiTaskType rethrows unchecked.
     */
    private static MAINTENANCEAPI$TaskType resolveCopyJobTaskType(MAINTENANCEDATAMODEL$CopyFilesSettings$Job job)
            throws ErrorResponseException {
        final CopyAction copyAction = CopyFiles.action(job);
        switch (copyAction) {
            case COPY:
                return MAINTENANCEAPI$TaskType.COPY_FILES;
            case MOVE:
                return MAINTENANCEAPI$TaskType.MOVE_FILES;
            case RECODE:
                return MAINTENANCEAPI$TaskType.RECODE_FILES;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unsupported copy type: " + copyAction);
        }
    }

    private static boolean isFileTaskType(MAINTENANCEAPI$TaskType type) {
        return fileTaskTypes.contains(type);
    }

    /**
     * For RECODE_FILES, rewrites each job so that its destination holds only its source's volume.
     * Any destination registries, volume or path the caller sent are replaced. Other types are
     * returned as they are. Each job keeps its index through setJob(i), and the request is rebuilt
     * because protobuf messages cannot be changed in place.
     */
    private MAINTENANCEAPI$StartTaskRequest withRecodeDestinations(MAINTENANCEAPI$StartTaskRequest request) {
        if (request.getTaskType() != MAINTENANCEAPI$TaskType.RECODE_FILES) {
            return request;
        }

        MAINTENANCEAPI$CopyFilesSettings settings = request.getCopyFilesSettings();
        MAINTENANCEAPI$CopyFilesSettings$Builder recodeBuilder = request.getCopyFilesSettings().toBuilder();
        for (int i = 0; i < settings.getJobCount(); i++) {
            MAINTENANCEAPI$CopyFilesSettings$Job$Builder recodeJobBuilder = settings.getJob(i).toBuilder();

            // The source is read from the job builder, which still holds the source the caller
            // sent.
            MAINTENANCEAPI$CopyFilesSettings$Job$Location source = recodeJobBuilder.getSource();
            MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik$Builder recodeDestination =
                    MAINTENANCEAPI$CopyFilesSettings$Job$Location$Peldavik.newBuilder()
                    .setVolumeBytes(source.getPeldavik().getVolumeBytes());
            recodeJobBuilder.setDestination(MAINTENANCEAPI$CopyFilesSettings$Job$Location.newBuilder()
                    .setPeldavik(recodeDestination));
            // Replaces the job at the same position, so job order and count match the request.
            recodeBuilder.setJob(i, recodeJobBuilder);
        }

        // Only the copy settings differ between the returned request and the original.
        return request.toBuilder()
                .setCopyFilesSettings(recodeBuilder)
                .build();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so nothing is checked at run time and the original
        // exception is thrown with its real type. Callers let T be inferred as RuntimeException,
        // so no throws clause is needed.
        throw (T) thrown;
    }
}

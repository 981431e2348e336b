/*
 * Serves the start, query and stop task RPCs. Each one calls
 * ServiceAccessControl.allowOnlyServices first, then hands the request to the shared TaskManager,
 * whose result becomes the response. An exception from the manager or from the argument check
 * leaves the method before any response is sent.
 */
package com.peldavik.maintenance;

import com.google.common.base.Strings;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.proto.MAINTENANCE$QueryTaskRequest;
import com.peldavik.proto.MAINTENANCE$QueryTaskResponse;
import com.peldavik.proto.MAINTENANCE$StartTaskRequest;
import com.peldavik.proto.MAINTENANCE$StartTaskResponse;
import com.peldavik.proto.MAINTENANCE$StopTaskRequest;
import com.peldavik.proto.MAINTENANCE$StopTaskResponse;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEServiceSkeleton;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.List;

public class MaintenanceServiceImpl extends MAINTENANCEServiceSkeleton {

    private final TaskManager taskManager;

    public MaintenanceServiceImpl(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void startTask(MAINTENANCE$StartTaskRequest request, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);

        // Starting an id the manager already holds changes nothing, so the empty response is sent
        // either way.
        taskManager.startTask(request);
        call.sendResponse(MAINTENANCE$StartTaskResponse.getDefaultInstance(), null);
    }

    @Override
    public void queryTask(MAINTENANCE$QueryTaskRequest request, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);

        List<MAINTENANCEDATAMODEL$TaskState> result = taskManager.queryTasks(request);
        // One state per id, in the order of the request; an unknown id's state has no task state.
        call.sendResponse(MAINTENANCE$QueryTaskResponse.newBuilder().addAllTask(result).build(), null);
    }

    @Override
    public void stopTask(MAINTENANCE$StopTaskRequest request, RpcCall call) {
        ServiceAccessControl.allowOnlyServices(call);

        // An unset proto string reads as empty, so the empty check also catches a request that
        // gives no id at all.
        String taskId = request.getTaskId();
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(taskId),
                "stop task request is missing a target task id");

        // An id the manager does not hold makes stopTask throw ENTITY_NOT_FOUND, so the response
        // only carries the state of a task that was just removed and cancelled.
        call.sendResponse(MAINTENANCE$StopTaskResponse.newBuilder()
                .setTaskState(taskManager.stopTask(taskId))
                .build(), null);
    }
}

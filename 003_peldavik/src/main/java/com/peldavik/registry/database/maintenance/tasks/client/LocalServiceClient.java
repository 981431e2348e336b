/*
 * A maintenance client that serves the registry's own tasks in-process: each call goes straight to
 * the local TaskManager instead of over RPC. The handler is completed synchronously, before the
 * method returns, with the same reply types as ServiceClient: a StartTaskResponse, a map of task
 * id to state, or the stopped task's state. Errors arrive as RPC error responses, so callbacks
 * such as StopTaskCallback treat local and remote services alike. requestTaskState is inherited
 * and runs on the overridden fetchTaskStates.
 */
package com.peldavik.registry.database.maintenance.tasks.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.proto.MAINTENANCE$QueryTaskRequest;
import com.peldavik.proto.MAINTENANCE$StartTaskRequest;
import com.peldavik.proto.MAINTENANCE$StartTaskRequest$Builder;
import com.peldavik.proto.MAINTENANCE$StartTaskResponse;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcChecks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The maintenance client of the registry itself: hands the tasks the registry runs to its own
 * task manager, as its MAINTENANCE service would.
 */
public class LocalServiceClient extends ServiceClient {
    private final TaskManager taskManager;
    private final String serviceUuid;

    public LocalServiceClient(ChannelFactory channelFactory, TaskManager taskManager, String serviceUuid) {
        // The base class is built without a service, so it has no RPC client; start, fetch and
        // stop are all overridden here and never reach it.
        super(channelFactory);
        this.taskManager = taskManager;
        this.serviceUuid = serviceUuid;
    }

    @Override
    public String getServiceUuid() {
        return serviceUuid;
    }

    @Override
    public void startTask(MAINTENANCEDATAMODEL$TaskDescriptor task, ByteString continuationCursor,
            MAINTENANCEDATAMODEL$TaskProgress progress, ResultHandler handler) {
        MAINTENANCE$StartTaskRequest$Builder request = MAINTENANCE$StartTaskRequest.newBuilder()
                .setTaskDescriptor(task);
        // An empty cursor counts as none, as in ServiceClient.
        if (continuationCursor != null && !continuationCursor.isEmpty()) {
            request.setContinuationCursor(continuationCursor);
        }
        if (progress != null) {
            request.setContinuationProgress(progress);
        }
        try {
            taskManager.startTask(request.build());
        } catch (RuntimeException e) {
            handler.fail(RpcChecks.getErrorResponse(RPC$ErrorType.INVALID_ARGUMENTS, "%s", e.getMessage()));
            return;
        }
        handler.succeed(MAINTENANCE$StartTaskResponse.getDefaultInstance());
    }

    @Override
    public void fetchTaskStates(Set<String> taskIds, ResultHandler handler) {
        Map<String, MAINTENANCEDATAMODEL$TaskState> byId = new LinkedHashMap<>();
        // One query per id, so the first entry of each reply belongs to that id.
        for (String id : taskIds) {
            List<MAINTENANCEDATAMODEL$TaskState> states =
                    taskManager.queryTasks(MAINTENANCE$QueryTaskRequest.newBuilder().addTaskId(id).build());
            // A state without a task state is left out of the map, so the id reads as unknown, as
            // in the remote reply.
            if (states.get(0).hasTaskState()) {
                byId.put(id, states.get(0));
            }
        }
        handler.succeed(byId);
    }

    @Override
    public void stopTask(String taskId, ResultHandler handler) {
        MAINTENANCEDATAMODEL$TaskState state;
        try {
            state = taskManager.stopTask(taskId);
        } catch (Exception e) {
            // An ErrorResponseException keeps its own error response, so a type such as
            // ENTITY_NOT_FOUND reaches the callback; any other exception becomes
            // INTERNAL_SERVER_ERROR.
            handler.fail(e instanceof ErrorResponseException
                    ? ((ErrorResponseException) e).getErrorResponse()
                    : RpcChecks.getErrorResponse(RPC$ErrorType.INTERNAL_SERVER_ERROR, "%s", e));
            return;
        }
        handler.succeed(state);
    }

    @Override
    public String toString() {
        return "maintenance of this registry (" + serviceUuid + ")";
    }
}

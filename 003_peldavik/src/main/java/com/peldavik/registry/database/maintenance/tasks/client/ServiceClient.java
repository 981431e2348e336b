/*
 * Sends the registry's start, query and stop calls to the MAINTENANCE service of one service. The
 * public constructor yields an unbound client that only serves to make bound ones through
 * forService; each bound client opens its own channel to that service. Every call builds an
 * RpcControl around the expected response type and registers a listener that hands the result to
 * deliver. deliver reads the result, converts it for the caller and completes the handler, or
 * fails the handler with an RPC error response. requestTaskState is built on the batch query. The
 * RPC methods on an unbound client throw IllegalStateException at once.
 */
package com.peldavik.registry.database.maintenance.tasks.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MAINTENANCE$QueryTaskRequest;
import com.peldavik.proto.MAINTENANCE$QueryTaskResponse;
import com.peldavik.proto.MAINTENANCE$StartTaskRequest;
import com.peldavik.proto.MAINTENANCE$StartTaskRequest$Builder;
import com.peldavik.proto.MAINTENANCE$StartTaskResponse;
import com.peldavik.proto.MAINTENANCE$StopTaskRequest;
import com.peldavik.proto.MAINTENANCE$StopTaskResponse;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.maintenance.scheduling.dispatch.TaskDispatcher;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The client of the maintenance service of one service, by which the registry starts, queries and
 * stops the tasks it runs. The client built from the channel factory alone names no service; its
 * {@link #forService} gives the clients that do.
 */
public class ServiceClient implements TaskDispatcher {
    /**
     * Kept so forService can open channels for other services.
     */
    private final ChannelFactory channelFactory;
    private final String serviceUuid;
    /**
     * Null on the unbound client; client() guards every RPC.
     */
    private final MAINTENANCEServiceClient client;

    public ServiceClient(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
        this.serviceUuid = null;
        this.client = null;
    }

    private ServiceClient(ChannelFactory channelFactory, String serviceUuid) {
        this.channelFactory = channelFactory;
        this.serviceUuid = serviceUuid;
        // A single target, "service:" followed by the uuid, with one attempt per target.
        this.client = new MAINTENANCEServiceClient(channelFactory.createChannel(
                Collections.singletonList("service:" + serviceUuid),
                RetryOptions$RetryBehavior.ONCE_PER_TARGET));
    }

    /** The client of the maintenance service of the given service. */
    public ServiceClient forService(String serviceUuid) {
        // Makes a new client and channel on each call; ServiceClientPool keeps one per service.
        return new ServiceClient(channelFactory, serviceUuid);
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    private MAINTENANCEServiceClient client() {
        // Thrown directly to the caller, not passed to the handler.
        if (client == null) {
            throw new IllegalStateException("No service chosen for this maintenance client");
        }
        return client;
    }

    @Override
    public void startTask(MAINTENANCEDATAMODEL$TaskDescriptor task, ByteString continuationCursor,
            MAINTENANCEDATAMODEL$TaskProgress progress, ResultHandler handler) {
        MAINTENANCE$StartTaskRequest$Builder request = MAINTENANCE$StartTaskRequest.newBuilder()
                .setTaskDescriptor(task);
        // A null or empty cursor is not sent, so the service starts the task from the beginning.
        if (continuationCursor != null && !continuationCursor.isEmpty()) {
            request.setContinuationCursor(continuationCursor);
        }
        if (progress != null) {
            request.setContinuationProgress(progress);
        }
        RpcControl control = new RpcControl(MAINTENANCE$StartTaskResponse.getDefaultInstance());
        // Identity conversion: the handler gets the StartTaskResponse itself.
        control.setListener(c -> deliver(c, handler, response -> response));
        client().startTask(request.build(), control);
    }

    @Override
    public void requestTaskState(String taskId, ResultHandler handler) {
        // Reuses the batch query with a single id, then turns a missing entry into
        // ENTITY_NOT_FOUND, so callers can tell an unknown task from a failed call.
        fetchTaskStates(Collections.singleton(taskId), new ResultHandler<Map<String, MAINTENANCEDATAMODEL$TaskState>, Object>() {
            @Override
            public void onSuccess(Map<String, MAINTENANCEDATAMODEL$TaskState> states) {
                MAINTENANCEDATAMODEL$TaskState state = states.get(taskId);
                if (state == null) {
                    handler.fail(RpcChecks.getErrorResponse(RPC$ErrorType.ENTITY_NOT_FOUND,
                            "Task %s unknown at service %s", taskId, serviceUuid));
                } else {
                    handler.succeed(state);
                }
            }

            @Override
            public void onFailure(Object error) {
                handler.fail(error);
            }
        });
    }

    /**
     * Asks for the states of the tasks. The handler gets a map from task id to state; tasks the
     * service does not know are missing from it.
     */
    public void fetchTaskStates(Set<String> taskIds, ResultHandler handler) {
        // Fixes one order for the ids, used both for the request and for matching the reply, whose
        // entries are paired with the ids by position.
        final List<String> ids = new ArrayList<>(taskIds);
        RpcControl control = new RpcControl(MAINTENANCE$QueryTaskResponse.getDefaultInstance());
        control.setListener(c -> deliver(c, handler, response -> {
            List<MAINTENANCEDATAMODEL$TaskState> states =
                    ((MAINTENANCE$QueryTaskResponse) response).getTaskList();
            Map<String, MAINTENANCEDATAMODEL$TaskState> byId = new LinkedHashMap<>();
            // Bounded by both sizes. Example: ids [a, b, c] and a reply of two entries, the first
            // with a task state and the second without, give {a}; b and c are left out.
            for (int i = 0; i < ids.size() && i < states.size(); i++) {
                // An entry without a task state is treated as a task the service does not know.
                if (states.get(i).hasTaskState()) {
                    byId.put(ids.get(i), states.get(i));
                }
            }
            return byId;
        }));
        client().queryTask(MAINTENANCE$QueryTaskRequest.newBuilder().addAllTaskId(ids).build(),
                control);
    }

    /** Asks the service to stop the task; the handler gets the state the task ends in. */
    public void stopTask(String taskId, ResultHandler handler) {
        RpcControl control = new RpcControl(MAINTENANCE$StopTaskResponse.getDefaultInstance());
        // The handler gets only the task state carried in the response.
        control.setListener(c -> deliver(c, handler,
                response -> ((MAINTENANCE$StopTaskResponse) response).getTaskState()));
        client().stopTask(MAINTENANCE$StopTaskRequest.newBuilder().setTaskId(taskId).build(), control);
    }

    /** Hands the response, converted, or the error response to the handler. */
    private static void deliver(RpcControl control, ResultHandler handler,
            java.util.function.Function<Object, Object> convert) {
        Object response;
        try {
            response = control.get();
        } catch (Exception e) {
            // A PBRPCException passes its own error response through; any other exception becomes
            // INTERNAL_SERVER_ERROR.
            handler.fail(e instanceof PBRPCException
                    ? ((PBRPCException) e).getErrorResponse()
                    : RpcChecks.getErrorResponse(RPC$ErrorType.INTERNAL_SERVER_ERROR, "%s", e));
            return;
        }
        // The conversion and succeed run outside the try, so an exception thrown there is not
        // turned into a handler failure.
        handler.succeed(convert.apply(response));
    }

    @Override
    public String toString() {
        return "maintenance client of " + (serviceUuid == null ? "no service" : serviceUuid);
    }
}

package com.peldavik.registry.database.maintenance.scheduling.dispatch;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;

/**
 * Hands maintenance tasks to the service that runs them. Answers and errors go to the given
 * handler: an error as the RPC error response.
 */
public interface TaskDispatcher {
    /** Starts the task, resuming from the cursor and progress of an earlier run if given. */
    void startTask(MAINTENANCEDATAMODEL$TaskDescriptor task, ByteString continuationCursor,
            MAINTENANCEDATAMODEL$TaskProgress progress, ResultHandler handler);

    /** Asks for the state of the task; the handler gets a MAINTENANCEDATAMODEL TaskState. */
    void requestTaskState(String taskId, ResultHandler handler);
}

/*
 * Continues a rebalance task once the registry's device list has loaded. Success starts the
 * rebalance run; a registry error is logged, the task is marked canceled and its listener is
 * aborted with the error message and type.
 */
package com.peldavik.d.replica;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Callback for obtaining the device list via registry service.
 */
class DeviceListCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {

    final TaskListener taskHandle;
    final RebalanceTask task;

    DeviceListCallback(RebalanceTask task, TaskListener taskHandle) {
        this.task = task;
        this.taskHandle = taskHandle;
    }

    @Override
    public void onSuccess(Void result) {
        task.runRebalance();        
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        // Registry service has failed, propagate the error.
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "Device status list could not be retrieved from the registry service because %s / %s",
                error.getErrorMessage(), error.getErrorType());
        // State goes to CANCELED before the abort, so RebalanceTask stops scheduling new files
        // when it next checks state.
        task.setState(TaskState.CANCELED);
        taskHandle.abort("Abandoned because of the unrecoverable registry service error " +
                error.getErrorMessage() + " / " + error.getErrorType());
    }
    
}

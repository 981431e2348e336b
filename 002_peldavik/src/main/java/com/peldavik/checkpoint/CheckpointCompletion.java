/*
 * Receives the checkpoint log's answer for one created checkpoint and only logs it: debug level on
 * success, warning level with the error response on failure. Both lines carry the task's instance
 * id, LSN and database name.
 */
package com.peldavik.checkpoint;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Told by the checkpoint log whether the record of a created checkpoint was appended. */
public class CheckpointCompletion {
    /**
     * The task whose instance id, LSN and database name tag both log lines.
     */
    final CheckpointTask task;

    CheckpointCompletion(CheckpointTask task) {
        this.task = task;
    }

    public void onComplete() {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Checkpoint %s of database %s recorded in the checkpoint log",
                task.instanceId, task.getLsn(), task.getDatabaseName());
    }

    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not record checkpoint %s of database %s: %s",
                task.instanceId, task.getLsn(), task.getDatabaseName(), error);
    }
}

/*
 * Handles the outcome of committing a recoded file. OK finishes the task, and a timestamp mismatch
 * hands control to the task's removeTarget. An RPC error fails the task as COMMIT_FILE_RECODE,
 * naming the target file.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class RecodeCommitCallback extends ResultHandler<TimestampCheckResult, RPC$RPCHeader$ErrorResponse> {
    final CopyFilesTask task;
    final TargetFileInfo target;
    
    RecodeCommitCallback(final CopyFilesTask task, final TargetFileInfo target) {
        this.task = task;
        this.target = target;
    }

    @Override
    public void onComplete(TimestampCheckResult result) {
        switch (result) {
        case OK:
            task.callback.succeed(new TaskProgress(TaskState.FINISHED));
            break;
        case TIMESTAMPS_MISMATCH:
            // This branch reports nothing to the task callback itself.
            task.removeTarget();
            break;
        default:
            // Any other TimestampCheckResult value throws instead of completing the task.
            throw new UnsupportedOperationException("Unknown commit recoded file result: " + result);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        String message = "Failed to recode with " + target.getName().toStringUtf8() +
            ". Delete manually or overwrite with a new task run, if possible." +
            " Reason: " + error.getErrorMessage();
        
        task.callback.fail(new TaskError(TaskOperation.COMMIT_FILE_RECODE, error.getErrorType(), message));
    }
}

/*
 * Reports the result of deleting the source file after a commit, reaching the task through the
 * creating CommitTmpFileCallback. OK finishes the task, and a timestamp mismatch fails it with
 * TimestampsMismatchResult. An RPC error fails it as COMMIT_FILE_COPY.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

 class DeleteSourceCallback extends ResultHandler<CompareResult, RPC$RPCHeader$ErrorResponse> {
     final CommitTmpFileCallback parent;
     
     DeleteSourceCallback(final CommitTmpFileCallback parent) {
         this.parent = parent;
     }
     
    @Override
    public void onComplete(CompareResult result) {
        switch (result) {
        case OK:
            parent.task.callback.succeed(new TaskProgress(TaskState.FINISHED));
            break;
        case TIMESTAMPS_MISMATCH:
            parent.task.callback.fail(new TimestampsMismatchResult());
            break;
        default:
            // Any CompareResult other than OK or TIMESTAMPS_MISMATCH throws here without
            // completing the task callback.
            throw new UnsupportedOperationException("Unknown result: " + result);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        String message = "Failed to delete. Delete manually or retry task, if possible." +
            " Reason: " + error.getErrorMessage();
        parent.task.callback.fail(new TaskError(TaskOperation.COMMIT_FILE_COPY, error.getErrorType(), message));
    }
}

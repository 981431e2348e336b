/*
 * Finishes a task once its temporary target file has been committed. Depending on the task's
 * source-file behavior, it either reports FINISHED at once or deletes the source file under a lock
 * guard. The delete's outcome goes to a DeleteSourceCallback, which reaches the task through this
 * object. A failed commit becomes a COMMIT_TMP_FILE task error that names the target file.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class CommitTmpFileCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
    final CopyFilesTask task;
    final TargetFileInfo target;

    CommitTmpFileCallback(final CopyFilesTask task, final TargetFileInfo target) {
        this.task = task;
        this.target = target;        
    }
    
    @Override
    public void onComplete(Void dummy) {
        switch (task.sourceFileBehavior) {
        case NONE:
            task.callback.succeed(new TaskProgress(TaskState.FINISHED));
            break;
        case DELETE_SOURCE_FILE:
            final ResultHandler startExclusiveLock = task.lockManager
                .guardFuture(task.path, new DeleteSourceCallback(this));
            // When guardFuture returns null, no delete is issued and this method returns without
            // completing the task callback.
            if (startExclusiveLock == null) {
                return;
            }
            
            task.operations.deleteFile(
                task.file, startExclusiveLock);
            return;
        default:
            throw new UnsupportedOperationException("Unknown commit action: " + task.sourceFileBehavior);
        }                   
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        String message = "Failed to commit " + target.getName().toStringUtf8() +
            ". Delete manually or overwrite with a new task run, if possible." +
            " Reason: " + error.getErrorMessage();
        task.callback.fail(new TaskError(TaskOperation.COMMIT_TMP_FILE, error.getErrorType(), message));
    }
}

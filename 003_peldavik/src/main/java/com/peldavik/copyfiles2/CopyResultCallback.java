/*
 * Handles the outcome of copying a file's data. Success moves the task on to committing its
 * target, and failure ends the task with a COPY_FILE_DATA error.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER$CopyResult;
import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;
import com.peldavik.proto.RPC$ErrorType;

class CopyResultCallback extends ResultHandler<Void, COPYWORKER$CopyResult> {
    final CopyFilesTask task;
    final TargetFileInfo target;
    
    CopyResultCallback(final CopyFilesTask task, TargetFileInfo target) {
        this.task = task;
        this.target = target;
    }
    
    @Override
    public void onComplete(Void dummy) {
        task.commitFile(target);
    }
    
    @Override
    public void onError(COPYWORKER$CopyResult result) {
        String reason = "Failed copying: ";
        // With a failure reason the message reads "Failed copying: <reason> / <status>", and
        // without one it reads "Failed copying: <status>".
        reason += result.hasFailureReason() ? result.getFailureReason() + " / " + result.getCopyStatus() : result.getCopyStatus();
        // Only FINISHED_ENOENT maps to ENTITY_NOT_FOUND, and every other copy status is reported
        // as CANCELLED.
        if (result.getCopyStatus() == COPYWORKER$CopyResult$CopyStatusType.FINISHED_ENOENT) {
            task.callback.fail(new TaskError(TaskOperation.COPY_FILE_DATA, RPC$ErrorType.ENTITY_NOT_FOUND, reason));
        } else {
            task.callback.fail(new TaskError(TaskOperation.COPY_FILE_DATA, RPC$ErrorType.CANCELLED, reason));
        }
    }
}

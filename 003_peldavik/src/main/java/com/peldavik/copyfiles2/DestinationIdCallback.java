/*
 * Takes the resolved destination directory id and asks metadata to create the task's temporary
 * file. The parent handler is forwarded so it receives the creation result directly, and a failed
 * lookup fails the parent with an RPC error.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.rpc.RpcChecks;

class DestinationIdCallback extends ResultHandler<Long, MappingResult> {
    final CopyFilesTask task;
    final ResultHandler callback;
    
    DestinationIdCallback(final CopyFilesTask task, final ResultHandler parent) {
        this.task = task;
        this.callback = parent;
    }
    
    @Override
    public void onComplete(final Long fileId) {
        task.metadata.createTmpFile(
            fileId.longValue(),
            task.generation,
            task.file,
            task.fileAction.getAction() == FileActionType.RECODE,
            false,
            callback);
    }

    @Override
    public void onError(MappingResult result) {
        callback.fail(RpcChecks.error("Cannot resolve destination directory id for the file " + task.file + " during tmp file creation"));
    }
}

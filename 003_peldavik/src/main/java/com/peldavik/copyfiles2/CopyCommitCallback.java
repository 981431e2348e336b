/*
 * Takes the resolved destination directory id for a copied file and commits the task's temporary
 * target into that directory. The parent handler is passed through, so the commit's own outcome
 * reaches it directly. If the id cannot be resolved, the parent fails with an RPC error.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior;
import com.peldavik.rpc.RpcChecks;

class CopyCommitCallback extends ResultHandler<Long, MappingResult> {
    final CopyFilesTask task;
    final TargetFileInfo target;
    final ResultHandler callback;

    CopyCommitCallback(final CopyFilesTask task, final TargetFileInfo target,
        final ResultHandler parent)
    {
        this.task = task;
        this.target = target;
        this.callback = parent;
    }
    
    @Override
    public void onComplete(Long directoryId) {
        task.metadata.commitTmpFile(
            target,
            directoryId.longValue(), 
            task.createBehavior == MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior.FAIL_IF_FILE_EXISTS,
            task.file,
            callback);
    }

    @Override
    public void onError(MappingResult result) {
        callback.fail(
            RpcChecks.error("Cannot resolve destination directory id for the file "
                + task.file + " during copy commit"));    
    }
}

/*
 * Clears the lease flag when a file closes. apply sends false for the file's prefixed cell and
 * wraps this object in a ReturnCellCallback, which keeps the stage and the caller's handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;
import com.peldavik.foundation.concurrent.ResultHandler;

class CloseCallback implements FileAction {
    final ReplicationStage stage;
    final ResultHandler callerHandle;

    CloseCallback(ReplicationStage stage, ResultHandler handle) {
        this.stage = stage;
        this.callerHandle = handle;
    }

    @Override
    public void apply(FileIdentity request) {
        stage.transport.updateFlag(request.getPrefixedFileId(), false,
                new ReturnCellCallback(this));
    }
}

/*
 * Completes a file whose replication factor was updated. On success the file goes on to
 * copyFileEntry; on failure the whole job ends.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ReplicationCallback extends ResultHandler {
    final CopyFilesJob job;
    final CopyFileEntry file;

    ReplicationCallback(CopyFilesJob job, CopyFileEntry file) {
        this.job = job;
        this.file = file;
    }

    public void onReplicationError(RPC$RPCHeader$ErrorResponse error) {
        // The error's content is not inspected; any failure ends the job through
        // failTooManyErrors.
        job.failTooManyErrors();
    }

    public void onReplicationDone(Boolean result) {
        // The Boolean result is ignored; success alone moves the file on.
        job.copyFileEntry((SourceFileInfo)file);
    }

    @Override
    public void onSuccess(Object result) {
        onReplicationDone((Boolean) result);
    }

    @Override
    public void onFailure(Object error) {
        onReplicationError((RPC$RPCHeader$ErrorResponse) error);
    }
}

/*
 * Continues CopyFilesJob setup once the temporary directory exists. Success starts
 * directory-mapping initialization; failure reports the error, naming the temp directory.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class CreateTempDirCallback extends ResultHandler {
    final CopyFilesJob job;

    CreateTempDirCallback(CopyFilesJob job) {
        this.job = job;
    }

    public void onDirectoryCreated(Void done) {
        job.initDirectoryMapping();
    }

    public void onDirectoryError(RPC$RPCHeader$ErrorResponse error) {
        // fileCopier is assigned in startFileCopy before this callback is created, so it is set
        // here.
        job.reportError("creating temporary directory: " + job.fileCopier.getTmpDirName(), error);
    }

    @Override
    public void onSuccess(Object result) {
        onDirectoryCreated((Void) result);
    }

    @Override
    public void onFailure(Object error) {
        onDirectoryError((RPC$RPCHeader$ErrorResponse) error);
    }
}

/*
 * Passes the outcome of DirectoryMapper.initRoot back to CopyFilesJob: success continues to
 * afterMappingInit, failure reports the RPC error.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class InitDirMappingCallback extends ResultHandler {
    final CopyFilesJob job;

    InitDirMappingCallback(CopyFilesJob job) {
        this.job = job;
    }

    public void onMappingInit(Void result) {
        job.afterMappingInit();
    }

    public void onMappingInitError(RPC$RPCHeader$ErrorResponse error) {
        // Failure can come only from resolving a configured destination path, since an empty path
        // succeeds at once.
        job.reportError("initializing directory mapping.", error);
    }

    @Override
    public void onSuccess(Object result) {
        onMappingInit((Void) result);
    }

    @Override
    public void onFailure(Object error) {
        onMappingInitError((RPC$RPCHeader$ErrorResponse) error);
    }
}

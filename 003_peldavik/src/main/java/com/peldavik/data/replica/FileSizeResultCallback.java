package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** After the file lock was taken: fetches the file size, queued on the file. */
class FileSizeResultCallback extends PrimaryOperation {
    final ReplicaStateService service;

    FileSizeResultCallback(FileSizeCallback lockCallback, CapabilityRequest file, ResultHandler callback) {
        super(lockCallback.owner, file, callback);
        this.service = lockCallback.owner;
    }

    @Override
    void executeLocally() {
        service.getFileSize(file, null, getCallback(), getContext());
    }
}

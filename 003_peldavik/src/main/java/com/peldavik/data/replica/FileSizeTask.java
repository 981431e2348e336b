/*
 * Holds a getFileSize call and its lock request until the file's queue runs it as a primary
 * operation. The lock request may be null, as FileSizeResultCallback passes. executeLocally then
 * replays the call on the service.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of getFileSize. */
class FileSizeTask extends PrimaryOperation {
    final ReplicaStateService service;
    final SetLockRequest lockRequest;

    FileSizeTask(ReplicaStateService service, CapabilityRequest file, SetLockRequest lockRequest,
            ResultHandler callback) {
        super(service, file, callback);
        this.service = service;
        this.lockRequest = lockRequest;
    }

    @Override
    void executeLocally() {
        service.getFileSize(file, lockRequest, getCallback(), getContext());
    }
}

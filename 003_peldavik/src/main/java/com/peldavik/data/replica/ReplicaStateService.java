/*
 * Serves file size and object version queries for a replica set. Each public entry point first
 * tries to act at once when the context is not cancelled and the request carries a
 * ReplicaConnection: tryForward may take the request over, or else the replicas are queried
 * directly. Otherwise a task for the file is queued instead. File size queries with a lock request
 * go through executeWithLock, whose success is continued by FileSizeCallback.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;

/**
 * Replica operations that query the file size and object versions of a replica set.
 */
public class ReplicaStateService extends ReplicaServiceBase {

    public ReplicaStateService(ReplicationStage stage) {
        super(stage);
    }

    public void getFileSize(CapabilityRequest fileRef, SetLockRequest lockRequest, ResultHandler callback, OperationContext context) {

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "get file size received (fid:%s)", fileRef.getFileId());
        // try local execution if .replica connection available
        if (!context.isCancelled()) {
            ReplicaConnection contactReplicas = fileRef.getOperations();
            if (contactReplicas != null) {
                // A true result means tryForward has taken over the request, so nothing else must
                // touch the callback.
                if (tryForward(fileRef, contactReplicas, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                // If the argument message is not set we do not lock the replicas
                if (lockRequest == null) {
                    fetchFileSize(contactReplicas, fileRef, callback, context);
                } else {
                    // With a lock request the size is not fetched here; FileSizeCallback continues
                    // once executeWithLock succeeds and forwards its errors unchanged.
                    executeWithLock(lockRequest, contactReplicas, fileRef,
                            new FileSizeCallback(this, fileRef, callback), context);
                }
                return;
            }
        }
        // else enqueue LocalTask
        enqueue(fileRef, context, new FileSizeTask(this, fileRef, lockRequest, callback));
    }

    private void fetchFileSize(ReplicaConnection contactReplicas,
            CapabilityRequest fileRef, ResultHandler callback, OperationContext context) {
        // Opens a file location with getLocation(true); that handle is used as the request target
        // and is also passed to fromCallbackAndClose together with the callback.
        FileLocation handle = fileRef.getLocation(true);
        contactReplicas.requestFileSize(handle,
                ResponseHandler.fromCallbackAndClose(handle, callback), context);
    }

    public void getObjectVersions(CapabilityRequest fileRef, long extent, ResultHandler callback, OperationContext context) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "get object versions received (f:%s)", fileRef.getFileId());
        // try local execution if .replica connection available
        if (!context.isCancelled()) {
            ReplicaConnection contactReplicas = fileRef.getOperations();
            if (contactReplicas != null) {
                if (tryForward(fileRef, contactReplicas, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                fetchObjectVersions(contactReplicas, fileRef, extent, callback, context);
                return;
            }
        }
        // Reached both when the context is cancelled and when no replica connection exists; a
        // cancelled request is still queued, not dropped.
        ExecutionContext.traceCurrent("ReplSt:getObjVer:enqueue");
        // else enqueue LocalTask
        enqueue(fileRef, context, new ObjectVersionsTask(this, fileRef, callback, extent));
    }

    /**
     * Package-visible, which lets ObjectVersionsTask run it after the request was queued; unlike
     * fetchFileSize, it opens no file location.
     */
    final void fetchObjectVersions(ReplicaConnection contactReplicas,
            CapabilityRequest fileRef, long extent, ResultHandler callback, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:getObjVer:execute");
        contactReplicas.requestObjectVersions(extent, ResponseHandler.fromCallback(callback), context);
    }
}

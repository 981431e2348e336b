/*
 * Serves file version and truncate log queries for a replica set, with the same pattern for each
 * query. When the context is not cancelled and the request carries a ReplicaConnection, tryForward
 * may take the request over, or else the replicas are queried directly; in every other case a task
 * is queued for the file. File version queries use the primary role and keep the replica set
 * version for error handling, while truncate log queries use the backup role.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Replica operations that query file versions and truncate logs of a replica set.
 */
public class ReplicaTruncateService extends ReplicaServiceBase {

    public ReplicaTruncateService(ReplicationStage stage) {
        super(stage);
    }

    public void getFileVersion(CapabilityRequest fileRef, long childId,
            ResultHandler callback, OperationContext context) {
        // try local execution if .replica connection available
        if (!context.isCancelled()) {
            ReplicaConnection contactReplicas = fileRef.getOperations();
            if (contactReplicas != null) {
                // Forwarding is checked against the primary role here, unlike getTruncateLog.
                if (tryForward(fileRef, contactReplicas, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                fetchFileVersion(contactReplicas, fileRef, childId, callback, context);
                return;
            }
        }
        // else enqueue LocalTask
        enqueue(fileRef, context, new ReplicaSetVersionTask(this, fileRef, callback, childId));
    }

    final void fetchFileVersion(ReplicaConnection contactReplicas,
            CapabilityRequest fileRef, long childId, ResultHandler callback, OperationContext context) {
        FileLocation handle = fileRef.getLocation(true);
        // Read before the request is sent, so ReplicaSetVersionHandler hands the stage the version
        // that was current when the query started.
        long replicaSetVersion = handle.getDescriptor().getReplicaSetVersion();
        contactReplicas.requestFileVersion(handle, childId,
                new ReplicaSetVersionHandler(this, handle, callback, fileRef,
                        replicaSetVersion, contactReplicas), context);
    }

    public void getTruncateLog(CapabilityRequest fileRef, int commitLogPos,
            ResultHandler callback, OperationContext context) {
        // try local execution if .replica connection available
        if (!context.isCancelled()) {
            ReplicaConnection contactReplicas = fileRef.getOperations();
            if (contactReplicas != null) {
                // Truncate logs are checked against the backup role, not the primary.
                if (tryForward(fileRef, contactReplicas, ReplicaRole.BACKUP, callback)) {
                    return;
                }
                fetchTruncateLog(contactReplicas, fileRef, commitLogPos, callback, context);
                return;
            }
        }
        // else enqueue LocalTask
        enqueue(fileRef, context, new TruncateLogTask(this, fileRef, callback, commitLogPos));
    }

    private void fetchTruncateLog(ReplicaConnection contactReplicas,
            CapabilityRequest fileRef, int commitLogPos, ResultHandler callback, OperationContext context) {
        // The opened file location is passed both as the request target and, with the callback, to
        // fromCallbackAndClose.
        FileLocation handle = fileRef.getLocation(true);
        contactReplicas.requestTruncateLog(handle, commitLogPos,
                ResponseHandler.fromCallbackAndClose(handle, callback), context);
    }
}

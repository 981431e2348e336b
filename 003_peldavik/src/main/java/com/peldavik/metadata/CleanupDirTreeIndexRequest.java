/*
 * Wraps one directory-tree-index cleanup as a request for the local scheduler.
 * MetadataRequestFactory.cleanupDirTreeIndex builds it with its operation key and submits it. The
 * scheduler later calls execute, which runs the backend call on that thread and passes the return
 * value to the handler.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

class CleanupDirTreeIndexRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeUuid;
    final boolean constraintSimulation;
    final int batchSize;
    /**
     * Holds the caller's array itself, not a copy, so changing that array after submission changes
     * what the backend receives.
     */
    final byte[] offset;


    CleanupDirTreeIndexRequest(MetadataRequestFactory factory, String serverGuid, int servicePort,
            Operation operationKey, ByteString volumeUuid, boolean constraintSimulation,
            int batchSize, byte[] offset) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeUuid = volumeUuid;
        this.constraintSimulation = constraintSimulation;
        this.batchSize = batchSize;
        this.offset = offset;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            handler.succeed(factory.backend.cleanupDirTreeIndex(volumeUuid,
                    constraintSimulation, batchSize, offset));
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // A transaction abort is reported as the scheduler's overload response, not as an
            // error of the cleanup itself.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

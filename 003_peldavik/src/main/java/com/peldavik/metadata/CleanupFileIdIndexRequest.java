/*
 * Carries one file-id-index cleanup for a volume through the local scheduler to the backend.
 * MetadataRequestFactory.cleanupFileIdIndex builds and submits it, and execute hands the backend's
 * return value, or the mapped failure, to the handler.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

class CleanupFileIdIndexRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeId;
    final int volumeNumber;
    /**
     * The factory fills this from its width argument, and it goes unchanged to the backend as the
     * starting key.
     */
    final long startKey;

    CleanupFileIdIndexRequest(MetadataRequestFactory factory, String serverGuid, int servicePort,
            Operation operationKey, ByteString volumeId, int volumeNumber, long startKey) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeId = volumeId;
        this.volumeNumber = volumeNumber;
        this.startKey = startKey;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            handler.succeed(factory.backend.cleanupFileIdIndex(volumeId, volumeNumber, startKey));
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // An aborted transaction surfaces as the scheduler's overload response.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

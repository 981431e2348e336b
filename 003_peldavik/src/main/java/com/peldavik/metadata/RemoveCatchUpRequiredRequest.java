/*
 * Performs one catch-up-flag removal for a volume through the local scheduler.
 * MetadataRequestFactory.removeCatchUpRequired builds and submits it. execute calls the backend
 * with the stored values and answers null if that call returns normally.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.List;

class RemoveCatchUpRequiredRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeId;
    /**
     * The factory fills startLSN from its zoneId and endLSN from its oldReplicationFactor; both
     * pass unchanged to the backend.
     */
    final long startLSN;
    final long endLSN;
    /**
     * Filled from the factory's oldReplicas, while removedList comes from newReplicas. Both lists
     * are kept by reference, not copied.
     */
    final List<NodeInfo> addedList;
    final List<NodeInfo> removedList;


    RemoveCatchUpRequiredRequest(MetadataRequestFactory factory,
            String serverGuid,
            int servicePort,
            Operation operationKey,
            ByteString volumeId, long startLSN, long endLSN,
            List<NodeInfo> addedList, List<NodeInfo> removedList) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeId = volumeId;
        this.startLSN = startLSN;
        this.endLSN = endLSN;
        this.addedList = addedList;
        this.removedList = removedList;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            factory.backend.removeCatchUpRequired(volumeId, startLSN, endLSN, addedList,
                    removedList);
            // Reached only when the backend returned without throwing.
            handler.succeed(null);

        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // A transaction abort is answered with the scheduler's overload response.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

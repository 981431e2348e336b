/*
 * Hands one snapshot-file erasure through the local scheduler to the backend. Unlike its sibling
 * requests, execute passes the handler itself into eraseSnapshotFile, so the backend decides when
 * and how the handler completes.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

class EraseSnapshotFileRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeUuid;
    final ScannedFile snapshotInfo;

    EraseSnapshotFileRequest(MetadataRequestFactory factory,
                             String serverGuid, int servicePort,
                             Operation operationKey,
                             ByteString volumeUuid,
                             ScannedFile snapshotInfo) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeUuid = volumeUuid;
        this.snapshotInfo = snapshotInfo;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            // No succeed call follows, because completing the handler is left to the backend.
            factory.backend.eraseSnapshotFile(volumeUuid, snapshotInfo, handler);
        }
        catch (TransactionAbortException e) {
            // Only a TransactionAbortException thrown out of eraseSnapshotFile is answered here,
            // with the scheduler's overload response.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

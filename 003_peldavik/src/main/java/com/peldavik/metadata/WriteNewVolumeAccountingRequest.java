/*
 * Carries one accounting rewrite to the backend. MetadataRequestFactory.writeNewVolumeAccounting
 * builds it and submits it with a third argument true. execute runs writeNewVolumeAccounting with
 * the stored checkpoint and uuid and passes the return value, or a mapped failure, to the handler.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/**
 * Writes new accounting for a volume from a checkpoint and answers with the volume's reaccounted
 * file count and size.
 */
class WriteNewVolumeAccountingRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    /**
     * The location to read from; the factory forwards it unchanged from its caller.
     */
    final StorageLocation checkpoint;
    final ByteString volumeUuid;

    WriteNewVolumeAccountingRequest(MetadataRequestFactory factory,
            String serverGuid, int servicePort, Operation operationKey,
            StorageLocation checkpoint, ByteString volumeUuid) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.checkpoint = checkpoint;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            handler.succeed(factory.backend.writeNewVolumeAccounting(checkpoint, volumeUuid));
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // A transaction abort during the rewrite is reported as the scheduler's overload
            // response.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

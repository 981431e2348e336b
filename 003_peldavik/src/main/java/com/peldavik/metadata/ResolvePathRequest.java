/*
 * Resolves one path name inside a volume on a scheduler thread.
 * MetadataRequestFactory.resolvePathEntry builds and submits it, and execute passes the backend's
 * resolvePath result to the handler. A backend error or transaction abort becomes a failure
 * instead.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

class ResolvePathRequest extends LocalRequest {

    final MetadataRequestFactory factory;
    final ByteString volumeUuid;
    /**
     * Filled by the factory from its path argument; that same path is also part of the request's
     * operation key.
     */
    final ByteString sourceName;

    ResolvePathRequest(MetadataRequestFactory factory,
            String serverGuid, int servicePort,
            Operation operationKey,
            ByteString volumeUuid,
            ByteString sourceName) {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.volumeUuid = volumeUuid;
        this.sourceName = sourceName;
    }

    @Override
    public void execute(ResultHandler handler) {
        try {

            handler.succeed(factory.backend.resolvePath(volumeUuid, sourceName));
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            // An aborted transaction is reported as the overload response.
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

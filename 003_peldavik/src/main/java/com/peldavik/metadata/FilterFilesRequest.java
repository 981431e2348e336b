/*
 * Runs one filtered page of a volume's file listing. MetadataRequestFactory.filterFiles builds the
 * request with its operation key and submits it. execute passes the credentials, volume, version,
 * start offset, page size, flag and predicate to the backend's filterFiles and returns the result
 * through the handler. Backend errors arrive as the exception's error response, and aborted
 * transactions as the scheduler's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.function.Predicate;

class FilterFilesRequest extends LocalRequest {
    final MetadataRequestFactory factory;
    final RPC$UserCredentials userCreds;
    final ByteString volId;
    /**
     * Boxed, so it may be null; it reaches the backend unchanged.
     */
    final Long versionNumber;
    /**
     * Held by reference; the caller's array is not copied.
     */
    final byte[] offset;
    final int maxNumResults;
    /**
     * MetadataRequestFactory.filterFiles fills this from its argument named recursive.
     */
    final boolean decompress;
    /**
     * Applied by the backend to FileMetadataRecord values; this request never calls it itself.
     */
    final Predicate<FileMetadataRecord> recordPredicate;


    FilterFilesRequest(MetadataRequestFactory factory,
                       String serverGuid, int servicePort,
                       Operation operationKey,
                       RPC$UserCredentials userCreds,
                       ByteString volId,
                       Long versionNumber,
                       byte[] offset,
                       int maxNumResults,
                       boolean decompress,
                       Predicate<FileMetadataRecord> recordPredicate)
    {
        super(serverGuid, servicePort, operationKey);
        this.factory = factory;
        this.userCreds = userCreds;
        this.volId = volId;
        this.versionNumber = versionNumber;
        this.offset = offset;
        this.maxNumResults = maxNumResults;
        this.decompress = decompress;
        this.recordPredicate = recordPredicate;
    }

    @Override
    public void execute (ResultHandler handler) {
        try {
            handler.succeed(factory.backend.filterFiles(userCreds,
                                                       volId,
                                                       versionNumber,
                                                       offset,
                                                       maxNumResults,
                                                       decompress,
                                                       recordPredicate));
        }
        catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
        catch (TransactionAbortException e) {
            handler.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }
}

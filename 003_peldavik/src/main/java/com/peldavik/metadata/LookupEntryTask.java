/*
 * Looks up the entry for one key at a given storage location through the backend as a scheduled
 * local request, and succeeds with the ByteString it returns.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

class LookupEntryTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final StorageLocation location;

    LookupEntryTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, StorageLocation location) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.location = location;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            ByteString v = this.service.backend.lookupEntry(key, location);
            result.succeed(v);
        } catch (ErrorResponseException e) {
            // Only backend error responses are caught here; this task has no branch producing the
            // scheduler's overload response.
            result.fail(e.getErrorResponse());
        }
    }

}

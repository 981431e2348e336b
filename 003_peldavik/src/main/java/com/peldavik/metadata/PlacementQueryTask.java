/*
 * Asks the backend for the size and file count tied to one key under a replica placement,
 * restricted to a set of failure domains of one type, as a scheduled local request. The
 * SizeAndFileCount that queryPlacement returns becomes the success result. A backend error fails
 * the handler with its own response, and a transaction abort fails it with the scheduler's
 * overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.task.operation.Operation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;

import java.util.List;
import java.util.Set;

class PlacementQueryTask extends LocalRequest {
    final MetadataRequestFactory service;

    final ByteString key;

    final ReplicaPlacement placement;

    /**
     * Raw Set of failure domains, passed to queryPlacement without any check.
     */
    final Set domains;

    /**
     * Failure domain type that the domains in the set are read as.
     */
    final GLOBALCONFIGURATION$FailureDomainType domainType;

    PlacementQueryTask(MetadataRequestFactory service, String debugDesc, int priority, Operation op,
            ByteString key, ReplicaPlacement placement, Set domains, GLOBALCONFIGURATION$FailureDomainType domainType) {
        super(debugDesc, priority, op);
        this.service = service;
        this.key = key;
        this.placement = placement;
        this.domains = domains;
        this.domainType = domainType;
    }

    @Override
    public void execute(ResultHandler result) {
        try {
            SizeAndFileCount v = this.service.backend.queryPlacement(key, placement, domains, domainType);
            // The counts from queryPlacement are handed to succeed as returned.
            result.succeed(v);
        } catch (ErrorResponseException e) {
            result.fail(e.getErrorResponse());
        } catch (TransactionAbortException e) {
            result.fail(LocalRequestScheduler.getOverloadResponse());
        }
    }

}

/*
 * Stream update published when a volume batch ends. For each subscriber it rebuilds the whole
 * filtered mappings list through the service's FullMappingsRequest and wraps it in an
 * UpdateResult.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.StreamUpdate;
import com.peldavik.common.stream.UpdateResult;
import com.peldavik.foundation.ErrorResponseException;

class MappingsRefreshRequest extends StreamUpdate {
    final VolumeMappingService owner;

    MappingsRefreshRequest(VolumeMappingService owner, LeaseMessageEncoder encoder) {
        super(encoder);
        this.owner = owner;
    }

    public UpdateResult refreshMappings(ClientRequestContext context) throws ErrorResponseException {
        // Because buildResponse calls initialize again, the access predicate is re-evaluated on
        // every refresh.
        return new UpdateResult(this.owner.mappingsRequest.buildResponse(context));
    }

    @Override
    public UpdateResult evaluate(Object r) throws ErrorResponseException {
        return this.refreshMappings((ClientRequestContext)r);
    }
}

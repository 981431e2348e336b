/*
 * Per-subscriber filter for one changed volume. A subscriber whose predicate accepts the volume's
 * identity gets the prepared one-volume response; otherwise evaluation falls back to the owning
 * VolumeUpdateRequest's evaluate.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.access.TenantIdentity;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.StreamUpdate;
import com.peldavik.common.stream.UpdateResult;

class FilteredMappingRequest extends StreamUpdate {
    final TenantIdentity volumeIdentity;
    final UpdateResult matchedResponse;
    final VolumeUpdateRequest owner;

    FilteredMappingRequest(VolumeUpdateRequest owner, LeaseMessageEncoder encoder, TenantIdentity volumeIdentity, UpdateResult matchedResponse) {
        super(encoder);
        this.volumeIdentity = volumeIdentity;
        this.matchedResponse = matchedResponse;
        this.owner = owner;
    }

    public UpdateResult applyPredicate(ClientRequestContext context) {
        return !context.predicate.apply(this.volumeIdentity) ? this.owner.evaluate(context) : this.matchedResponse;
    }

    @Override
    public UpdateResult evaluate(Object r) {
        // The cast relies on the stream passing the ClientRequestContext that handleRequest
        // subscribed with.
        return this.applyPredicate((ClientRequestContext)r);
    }
}

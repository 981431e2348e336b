/*
 * Builds the full-update mappings response for one subscriber. It initializes the subscriber's
 * context to obtain its access predicate, then walks every volume in the current system state and
 * lets the owning service add each volume the predicate admits. The finished response is marked as
 * a full update.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeMappingsResponse;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeMappingsResponse$Builder;

import java.util.Iterator;

class FullMappingsRequest extends LeaseMessageEncoder {
    final VolumeMappingService owner;

    FullMappingsRequest(VolumeMappingService owner, DIRVOLUMES$StreamVolumeMappingsResponse defaultResponse) {
        super(defaultResponse);
        this.owner = owner;
    }

    public DIRVOLUMES$StreamVolumeMappingsResponse buildFullMappings(ClientRequestContext context) throws ErrorResponseException {
        // Must come first: it sets context.predicate, which the loop reads, and throws
        // ErrorResponseException on denied access before anything is built.
        context.initialize();
        DIRVOLUMES$StreamVolumeMappingsResponse$Builder fullMappings = DIRVOLUMES$StreamVolumeMappingsResponse.newBuilder().setFullUpdate(true);
        Iterator volumes = SystemStateProvider.getState().getVolumes().iterator();

        while(volumes.hasNext()) {
            Volume v = (Volume)volumes.next();
            this.owner.addMappingIfAllowed(context.predicate, fullMappings, v);
        }

        return fullMappings.build();
    }

    @Override
    public Message buildResponse(Object r) throws ErrorResponseException {
        // Casts the request object to the ClientRequestContext supplied by handleRequest or
        // MappingsRefreshRequest.
        return this.buildFullMappings((ClientRequestContext)r);
    }
}

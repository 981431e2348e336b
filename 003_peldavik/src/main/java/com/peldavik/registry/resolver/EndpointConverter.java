/*
 * Guava Function that maps a directory data-model endpoint to a resolver endpoint by copying its
 * IP address and port; no other field of the built endpoint is set. RegistryTargetResolver uses it
 * on the registry's additional addresses.
 */
package com.peldavik.registry.resolver;

import com.google.common.base.Function;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;

/** Converts {@link DIRDATAMODEL$NetworkEndpoint} to {@link RESOLVER$NetworkEndpoint} */
class EndpointConverter implements Function<DIRDATAMODEL$NetworkEndpoint, RESOLVER$NetworkEndpoint> {
    @Override
    public RESOLVER$NetworkEndpoint apply(DIRDATAMODEL$NetworkEndpoint from) {
        return RESOLVER$NetworkEndpoint.newBuilder()
                .setIp(from.getIpAddress())
                .setPort(from.getPort())
                .build();
    }
}

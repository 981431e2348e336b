package com.peldavik.registry.resolver;

import com.google.common.base.Function;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;

/** Class to pass to Lists.transform which formats endpoints as strings. */
class EndpointAddressFormatter implements Function<RESOLVER$NetworkEndpoint, String> {
    final RegistryTargetResolver registry;

    EndpointAddressFormatter(RegistryTargetResolver registry) {
        this.registry = registry;
    }

    @Override
    public String apply(RESOLVER$NetworkEndpoint input) {
        return input.getIp() + ":" + input.getPort();
    }
}

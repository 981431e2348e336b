/*
 * Formats a network endpoint as its IP address and port joined by a colon, so address A with port
 * 80 becomes "A:80"; the output is used when logging endpoint lists.
 */
package com.peldavik.registry.client;

import com.google.common.base.Function;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;

class NetworkEndpointFormatter implements Function<DIRDATAMODEL$NetworkEndpoint, String> {

    @Override
    public String apply(DIRDATAMODEL$NetworkEndpoint input) {
        return input.getIpAddress() + ":" + input.getPort();
    }

}

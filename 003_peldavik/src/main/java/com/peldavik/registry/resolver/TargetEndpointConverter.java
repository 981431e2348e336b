package com.peldavik.registry.resolver;

import com.google.common.base.Function;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.rpc.ClientTarget;

import java.net.InetSocketAddress;

/**
 * Turns a resolved endpoint into the client target of the RPC layer, for the given target name.
 */
class TargetEndpointConverter implements Function<RESOLVER$NetworkEndpoint, ClientTarget> {
    final LocalResolver owner;
    final String target;

    TargetEndpointConverter(LocalResolver owner, String target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public ClientTarget apply(RESOLVER$NetworkEndpoint endpoint) {
        return new ClientTarget(target, new InetSocketAddress(endpoint.getIp(), endpoint.getPort()),
                endpoint.getEncryptTraffic(), LocalResolver.toConnectionType(endpoint.getConnectionType()));
    }
}

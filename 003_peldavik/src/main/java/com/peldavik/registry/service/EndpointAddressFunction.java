package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;

class EndpointAddressFunction implements Function {
    final DeviceRegistryService owner;

    EndpointAddressFunction(DeviceRegistryService owner) {
        this.owner = owner;
    }

    public String toAddress(DIRDATAMODEL$NetworkEndpoint endpoint) {
        return endpoint.getIpAddress() + ":" + endpoint.getPort();
    }

    @Override
    public Object apply(Object from) {
        return toAddress((DIRDATAMODEL$NetworkEndpoint) from);
    }
}

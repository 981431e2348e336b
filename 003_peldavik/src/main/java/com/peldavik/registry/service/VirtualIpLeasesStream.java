package com.peldavik.registry.service;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.proto.VIRTUALIP.StreamVirtualIpLeasesResponse;

class VirtualIpLeasesStream extends LeaseMessageEncoder<StreamVirtualIpLeasesResponse, Void> {
   
    final VirtualIpService owner;
    
    VirtualIpLeasesStream(VirtualIpService owner, StreamVirtualIpLeasesResponse initialValue) {
        super(initialValue);
        this.owner = owner;
    }

    @Override
    public StreamVirtualIpLeasesResponse toResponse(Void t) {
        return getMessage();
    }
    
}

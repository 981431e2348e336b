/*
 * Lease message encoder for the virtual IP leases stream, created with an initial
 * StreamVirtualIpLeasesResponse and tied to its VirtualIpService owner.
 */
package com.peldavik.registry.service;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesResponse;

class VirtualIpLeasesStream extends LeaseMessageEncoder<VIRTUALIP$StreamVirtualIpLeasesResponse, Void> {
   
    final VirtualIpService owner;
    
    VirtualIpLeasesStream(VirtualIpService owner, VIRTUALIP$StreamVirtualIpLeasesResponse initialValue) {
        super(initialValue);
        this.owner = owner;
    }

    @Override
    public VIRTUALIP$StreamVirtualIpLeasesResponse toResponse(Void t) {
        // Ignores the Void input and returns the message the encoder currently holds.
        return getMessage();
    }
    
}

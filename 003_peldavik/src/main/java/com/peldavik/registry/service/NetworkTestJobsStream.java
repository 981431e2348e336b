/*
 * Lease message encoder for the network test jobs stream, created with an initial
 * StreamConnectionTestJobsResponse and tied to its NetworkTestService owner.
 */
package com.peldavik.registry.service;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.proto.NETWORKTESTMGMT$StreamConnectionTestJobsResponse;

class NetworkTestJobsStream extends LeaseMessageEncoder<NETWORKTESTMGMT$StreamConnectionTestJobsResponse, Void> {
    
    final NetworkTestService owner;
    
    NetworkTestJobsStream(NetworkTestService owner, NETWORKTESTMGMT$StreamConnectionTestJobsResponse initialValue) {
        super(initialValue);
        this.owner = owner;
    }

    @Override
    public NETWORKTESTMGMT$StreamConnectionTestJobsResponse toResponse(Void t) {
        // Ignores the Void input and returns whatever message the encoder currently holds.
        return getMessage();
    }
    
}

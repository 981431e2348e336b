package com.peldavik.registry.service;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.proto.NETWORKTESTMGMT.StreamConnectionTestJobsResponse;

class NetworkTestJobsStream extends LeaseMessageEncoder<StreamConnectionTestJobsResponse, Void> {
    
    final NetworkTestService owner;
    
    NetworkTestJobsStream(NetworkTestService owner, StreamConnectionTestJobsResponse initialValue) {
        super(initialValue);
        this.owner = owner;
    }

    @Override
    public StreamConnectionTestJobsResponse toResponse(Void t) {
        return getMessage();
    }
    
}

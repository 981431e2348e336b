/*
 * Consumer that records each service description in its NetworkTestService owner's hostJobs map,
 * keyed by hostname with the service UUID as the value.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.DIRREGISTRY$ServiceDescription;

import java.util.function.Consumer;

class ServiceDescriptionConsumer implements Consumer<DIRREGISTRY$ServiceDescription> {
    
    final NetworkTestService owner;
    
    ServiceDescriptionConsumer(NetworkTestService owner) {
        this.owner = owner;
    }

    public void record(DIRREGISTRY$ServiceDescription desc) {
        this.owner.hostJobs.put(desc.getHostname(), desc.getServiceUuid());
    }

    @Override
    public void accept(DIRREGISTRY$ServiceDescription desc) {
        // Delegates to record so descriptions can also be recorded directly without going through
        // the Consumer interface.
        record(desc);
    }

}

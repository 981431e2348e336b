/*
 * Message factory for virtual IP lease streams, whose updates carry no payload.
 */
package com.peldavik.registry.service;

import com.peldavik.common.streaming.StreamMessageFactory;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesResponse;

class VirtualIpLeaseStream extends StreamMessageFactory<Void> {

    VirtualIpLeaseStream(VirtualIpService service, VIRTUALIP$StreamVirtualIpLeasesResponse messagePrototype) {
        super(messagePrototype);
    }

    @Override
    public VIRTUALIP$StreamVirtualIpLeasesResponse createMessage(Void update) {
        // Ignores the Void update and returns the base factory's message, cast to the lease
        // response type.
        return (VIRTUALIP$StreamVirtualIpLeasesResponse) getMessage();
    }
}

/*
 * Record visitor that keeps, per service type, the lowest service revision seen across network
 * service registrations, writing into the caller's map.
 */
package com.peldavik.registry.service;

import com.google.protobuf.Message;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Map;

class ServiceRevisionCollector implements RecordVisitor {
    final Map minRevisionByType;
    final DeviceRegistryService owner;

    ServiceRevisionCollector(DeviceRegistryService owner, Map minRevisionByType) {
        this.owner = owner;
        this.minRevisionByType = minRevisionByType;
    }

    /**
     * A type not yet in the map starts at Long.MAX_VALUE, so its first registration stores its own
     * revision; revisions 7, 4 and 9 for one type leave 4. Returns false for every record.
     */
    public boolean collect(String s, DIRDATAMODEL$NetworkServiceRegistration registration) {
        long revision = (Long) minRevisionByType.getOrDefault(
                registration.getServiceType(), Long.MAX_VALUE);
        minRevisionByType.put(registration.getServiceType(),
                Math.min(revision, registration.getServiceRevision()));
        return false;
    }

    @Override
    public boolean visit(String s, Message message) {
        return collect(s, (DIRDATAMODEL$NetworkServiceRegistration) message);
    }
}

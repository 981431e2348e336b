package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistrationOrBuilder;

/**
 * Which registrations the system state keeps.
 */
final class ServiceFilter {

    private ServiceFilter() {
    }

    /** Services that hold devices, and clients. */
    static boolean isSupportedType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType type) {
        return DeviceService.contentTypeOf(type) != null
                || type == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT;
    }

    /** A deregistered service keeps only uuid and type: it has no host name. */
    static boolean isUnregistered(DIRDATAMODEL$NetworkServiceRegistrationOrBuilder registration) {
        return registration.getHostname().isEmpty();
    }
}

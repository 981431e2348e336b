/*
 * Callback contract for being told that a service of a given type and component id was registered
 * or unregistered.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;

public interface ServiceRegistrationListener {
    void registerService(
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType, String componentId);

    void unregisterService(
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType, String componentId);
}

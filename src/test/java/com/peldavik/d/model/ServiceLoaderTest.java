/*
 * Tests that ServiceLoader, visiting service registrations read from the database, passes them on
 * to the ServiceRegistrationListener given to SystemStateFactory. The listener logs each call as a
 * string, so the test checks the exact sequence of calls; a registration without a host name
 * produces no call at all.
 */
package com.peldavik.d.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ServiceLoaderTest {

    /** A metadata service read from the database reaches the registration listener (the accounting collector). */
    @Test
    void storedServiceIsHandedToTheListener() {
        List<String> registered = new ArrayList<>();
        // Registrations are logged as "TYPE uuid" and removals as "gone uuid", so an unexpected
        // removal would show up in the list as well.
        ServiceRegistrationListener listener = new ServiceRegistrationListener() {
            @Override
            public void registerService(DIRDATAMODEL$NetworkServiceRegistration$ServiceType type, String uuid) {
                registered.add(type + " " + uuid);
            }

            @Override
            public void unregisterService(DIRDATAMODEL$NetworkServiceRegistration$ServiceType type, String uuid) {
                registered.add("gone " + uuid);
            }
        };
        // Only the listener is given; every other collaborator is null.
        SystemStateFactory factory = new SystemStateFactory(null, null, null, null, null, null, null, null, null,
                null, null, listener, null);
        RegistryState state = new RegistryState(null, null, new PlacementSettings(null), null, null, null, null,
                null, null, null, null, null, null);
        ServiceLoader loader = new ServiceLoader(factory, state);

        loader.visit("metadata-1", DIRDATAMODEL$NetworkServiceRegistration.newBuilder().setUuid("metadata-1")
                .setHostname("localhost")
                .setServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE).build());
        // a deregistered service (no host name) is not collected from
        loader.visit("metadata-2", DIRDATAMODEL$NetworkServiceRegistration.newBuilder().setUuid("metadata-2")
                .setServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE).build());

        // Exactly one entry: metadata-2 caused neither a register nor an unregister call.
        assertEquals(List.of("METADATA_SERVICE metadata-1"), registered);
    }
}

/*
 * Tests DeviceService in two ways: its reachable addresses, found by trying a connection to each
 * registered address within a timeout, and its liveness and last-seen time, read from a
 * ServiceIdResolver under a key built from the service uuid. The first test registers one address
 * that has a listener and one port known to have none; the second passes a stub resolver that
 * answers only for the key "service-uuid=d1".
 */
package com.peldavik.d.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** A service counts as reachable through the registered addresses that accept a connection. */
class DeviceServiceTest {
    /**
     * Bounds each connection attempt to 500 ms, so the closed port costs at most that.
     */
    private static final TimeConstant TIMEOUT = new TimeConstant("test.reachabilityTimeout", 500, TimeUnit.MILLISECONDS);

    @Test
    void onlyListeningAddressesAreReachable() throws Exception {
        // Port 0 lets the OS pick a free port; the socket stays open for the whole test, so its
        // address accepts connections.
        try (ServerSocket open = new ServerSocket(0)) {
            int closedPort;
            // Opened and closed at once, so the port was free and now has no listener.
            try (ServerSocket closed = new ServerSocket(0)) {
                closedPort = closed.getLocalPort();
            }
            DIRDATAMODEL$NetworkEndpoint up = DIRDATAMODEL$NetworkEndpoint.newBuilder()
                    .setIpAddress("127.0.0.1").setPort(open.getLocalPort()).build();
            DIRDATAMODEL$NetworkServiceRegistration registration = DIRDATAMODEL$NetworkServiceRegistration.newBuilder()
                    .setUuid("s1").setServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE)
                    .addNetworkAddresses(up)
                    .addNetworkAddresses(up.toBuilder().setPort(closedPort))
                    .build();
            DeviceService service = new DeviceService(registration, null, null, null);
            // Of the two registered addresses, only the listening one is reported, as size 1 and
            // equality with `up` show.
            assertEquals(1, service.getReachableAddresses(TIMEOUT).size());
            assertEquals(up, new ArrayList<>(service.getReachableAddresses(TIMEOUT)).get(0));
            // With a null resolver, isDown is true even though one address accepts connections.
            assertTrue(service.isDown());
        }
    }
    @Test
    void livenessIsAskedUnderTheServiceUuidKey() {
        // the health monitor keys its metrics by the "service-uuid=" qualifier
        ServiceIdResolver liveness = new ServiceIdResolver() {
            // True only under the uuid-based key, so isAvailable being true shows which key the
            // service asks with.
            public boolean updateService(String key, long timestampMs, boolean isClient) {
                return key.equals("service-uuid=d1");
            }
            public String getServiceName(String key) {
                return key;
            }
            public long getServiceLease(String key) {
                // Other keys get 0, so a wrong key would show as a last-seen time of 0 rather than
                // 42.
                return key.equals("service-uuid=d1") ? 42 : 0;
            }
            public long getServiceTimestamp(String key) {
                return 0;
            }
        };
        DeviceService service = new DeviceService(DIRDATAMODEL$NetworkServiceRegistration.newBuilder().setUuid("d1").setHostname("localhost")
                .setServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.STORAGE_SERVICE)
                .addNetworkAddresses(DIRDATAMODEL$NetworkEndpoint.newBuilder().setIpAddress("127.0.0.1").setPort(1))
                .build(), liveness, null, null);
        assertTrue(service.isAvailable());
        assertEquals(42, service.getLastSeenTimestampMs());
    }
}

/*
 * Calls the private resolveStatusServer of DeviceRegistryService by reflection. It passes one
 * listed address and a status endpoint that differs from it in address, port and protocol. The
 * result is expected to take its IP from the listed address while keeping the status endpoint's
 * port and HTTP protocol. The service is built with nulls except for a device state stream on a
 * direct executor and an endpoint selector over a default NetworkConfig.
 */
package com.peldavik.registry.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.util.concurrent.MoreExecutors;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.registry.config.NetworkConfig;
import com.peldavik.registry.resolver.EndpointSelector;
import com.peldavik.registry.streaming.DeviceStateStream;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A service's status server, listed on its preferred address, stays HTTP (the console's status page proxy reads it). */
class StatusServerEndpointTest {
    @Test
    void resolvedStatusServerKeepsProtocolAndPort() throws Exception {
        DeviceRegistryService service = new DeviceRegistryService(null, null, null, null, null, null, null, null,
                new DeviceStateStream(MoreExecutors.newDirectExecutorService()), null, null, null, null,
                new EndpointSelector(new NetworkConfig()), null, null, null, null);
        // The method is private, so it is looked up by its parameter types and opened with
        // setAccessible before invoke.
        Method resolve = DeviceRegistryService.class.getDeclaredMethod("resolveStatusServer", List.class,
                DIRDATAMODEL$NetworkEndpoint.class);
        resolve.setAccessible(true);
        // The listed address is PLAIN on 35340; the status endpoint differs in all three fields,
        // so each assertion shows which input a field came from.
        DIRDATAMODEL$NetworkEndpoint address = DIRDATAMODEL$NetworkEndpoint.newBuilder().setIpAddress("127.0.0.1")
                .setPort(35340).setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.PLAIN).build();
        DIRDATAMODEL$NetworkEndpoint status = address.toBuilder().setIpAddress("192.0.2.9").setPort(35341)
                .setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP).build();
        DIRDATAMODEL$NetworkEndpoint resolved = (DIRDATAMODEL$NetworkEndpoint) resolve.invoke(service, List.of(address), status);
        assertEquals("127.0.0.1", resolved.getIpAddress());
        assertEquals(35341, resolved.getPort());
        assertEquals(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP, resolved.getProtocol());
    }
}

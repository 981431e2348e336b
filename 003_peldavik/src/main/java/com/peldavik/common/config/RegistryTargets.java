package com.peldavik.common.config;

import com.google.common.net.HostAndPort;
import com.peldavik.common.ServiceConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The registry services a service talks to, as configured in registry.services
 * ("host[:port]", comma separated; the port defaults to the registry's RPC port).
 */
public class RegistryTargets {

    private RegistryTargets() {
    }

    /** Throws IllegalArgumentException if a configured registry address does not parse. */
    public static void validate(ServiceConfig config) {
        validate(Arrays.asList(config.getRegistryServices()));
    }

    /** Throws IllegalArgumentException if an address is not of the form host[:port]. */
    public static void validate(List<String> addresses) {
        for (String address : addresses) {
            HostAndPort hostAndPort;
            try {
                hostAndPort = HostAndPort.fromString(address.trim());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Invalid registry address: '" + address + "'");
            }
            if (hostAndPort.getHost().isEmpty()) {
                throw new IllegalArgumentException("Invalid registry address: '" + address + "'");
            }
        }
    }

    /**
     * The registry addresses as host:port. Without a configured registry the registry on the own
     * host is used. E.g. {"r1", "r2:7000"} gives {"r1:7861", "r2:7000"}.
     */
    public static String[] resolve(String ownHostName, String[] services) {
        int defaultPort = ServiceConfigurator.defaultRpcPort("registry");
        List<String> result = new ArrayList<>();
        for (String service : services) {
            if (!service.trim().isEmpty()) {
                result.add(HostAndPort.fromString(service.trim()).withDefaultPort(defaultPort).toString());
            }
        }
        if (result.isEmpty()) {
            String host = ownHostName == null || ownHostName.isEmpty() ? "localhost" : ownHostName;
            result.add(HostAndPort.fromParts(host, defaultPort).toString());
        }
        return result.toArray(new String[0]);
    }
}

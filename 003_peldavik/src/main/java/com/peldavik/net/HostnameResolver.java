package com.peldavik.net;

import java.net.InetAddress;
import java.util.List;

/**
 * Finds the host name of this node from its addresses.
 */
public final class HostnameResolver {

    private HostnameResolver() {
    }

    /** @return the first name the local addresses resolve to in reverse DNS, or null */
    public static String resolve(List<InetAddress> localAddresses) {
        for (InetAddress address : localAddresses) {
            String name = address.getCanonicalHostName();
            if (!name.equals(address.getHostAddress())) {
                return name;
            }
        }
        return null;
    }
}

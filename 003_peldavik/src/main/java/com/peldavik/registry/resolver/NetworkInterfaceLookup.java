package com.peldavik.registry.resolver;

import com.peldavik.network.AddressParser;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Looks up network interfaces by their configured address.
 */
public interface NetworkInterfaceLookup {
    /**
     * Returns the subnets of the interface that the given address is configured on.
     */
    AddressParser[] lookupInterfaceAddresses(InetAddress resolverAddr) throws SocketException;
}

/*
 * Default NetworkInterfaceLookup: finds the local network interface that has the resolver address
 * assigned and wraps each of its interface addresses in an AddressParser, preserving the
 * interface's order.
 */
package com.peldavik.registry.resolver;

import com.peldavik.network.AddressParser;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/** Looks up the network interfaces on the local host. */
class LocalInterfaceLookup implements NetworkInterfaceLookup {
    @Override
    public AddressParser[] lookupInterfaceAddresses(InetAddress resolverAddr)
            throws SocketException {
        // A SocketException from the interface query propagates; EndpointSelector catches it and
        // moves to its last fallback.
        NetworkInterface iface = NetworkInterface.getByInetAddress(resolverAddr);
        if (iface == null) {
            // An empty array, not null, so the caller's loop simply runs zero times when no local
            // interface owns the address.
            return new AddressParser[] {};
        }

        AddressParser[] interfaceAddresses =
                new AddressParser[iface.getInterfaceAddresses().size()];
        int i = 0;
        for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
            interfaceAddresses[i++] = new AddressParser(ia);
        }
        return interfaceAddresses;
    }

}

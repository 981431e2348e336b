package com.peldavik.common.access;

import com.google.common.net.InetAddresses;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC$UserCredentials;

import java.net.InetAddress;

/** The address a request is checked for: the one a service delegates, else the connection's. */
class ClientAddressResolver {

    InetAddress resolve(InetAddress connectionAddress, RPC$UserCredentials delegation) throws AccessDeniedException {
        if (delegation == null || !delegation.hasIpAddress()) {
            return connectionAddress;
        }
        try {
            return InetAddresses.forString(delegation.getIpAddress());
        } catch (IllegalArgumentException e) {
            throw new AccessDeniedException("Invalid delegated IP address " + delegation.getIpAddress());
        }
    }
}

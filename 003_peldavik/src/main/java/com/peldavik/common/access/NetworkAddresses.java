package com.peldavik.common.access;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork;
import com.peldavik.proto.RPC$ErrorType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Static helpers for network addresses and trusted service networks. */
public class NetworkAddresses {

    private NetworkAddresses() {
    }

    /**
     * The addresses of the up network interfaces of this host, without loopback and link-local
     * addresses.
     */
    public static List<InetAddress> collect() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        addresses.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces readable: callers fall back as for a host without addresses.
        }
        return addresses;
    }

    /** Throws INVALID_ARGUMENTS for an empty address. */
    public static void requireNonEmpty(String address) throws ErrorResponseException {
        if (address == null || address.trim().isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Empty network address");
        }
    }

    /** A trusted service network ("10.0.0.0/8", "fd00::/8"); null if it does not parse. */
    public static REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork parseServiceNetwork(String network) {
        try {
            requireNonEmpty(network);
            AddressParser.parse(network.trim());
        } catch (ErrorResponseException e) {
            return null;
        }
        return REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork.newBuilder()
                .setNetwork(network.trim()).build();
    }
}

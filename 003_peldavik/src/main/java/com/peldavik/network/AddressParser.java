package com.peldavik.network;

import com.google.common.net.InetAddresses;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.net.InetAddress;
import java.net.InterfaceAddress;

/**
 * An IP network: an address with a prefix length ("10.0.0.0/8", "fd00::/8"); a single address
 * ("10.1.2.3") is a network of one address.
 */
public class AddressParser {

    private final byte[] network;
    private final int prefixLength;

    private AddressParser(InetAddress address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.network = mask(address.getAddress(), prefixLength);
    }

    /** The network of a local interface address. */
    public AddressParser(InterfaceAddress interfaceAddress) {
        this(interfaceAddress.getAddress(), interfaceAddress.getNetworkPrefixLength());
    }

    /** @throws ErrorResponseException INVALID_ARGUMENTS for anything but an address or address/prefix */
    public static AddressParser parse(String network) throws ErrorResponseException {
        String s = network.trim();
        int slash = s.indexOf('/');
        String host = slash < 0 ? s : s.substring(0, slash);
        if (!InetAddresses.isInetAddress(host)) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "not an IP address: '%s'", network);
        }
        InetAddress address = InetAddresses.forString(host);
        int bits = address.getAddress().length * 8;
        int prefix = bits;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(s.substring(slash + 1));
            } catch (NumberFormatException e) {
                prefix = -1;
            }
            if (prefix < 0 || prefix > bits) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "invalid prefix length in '%s'", network);
            }
        }
        return new AddressParser(address, prefix);
    }

    /** The same as {@link #parse(String)}, for validating configured networks. */
    public static AddressParser parseNetwork(String network) throws ErrorResponseException {
        return parse(network);
    }

    /** Whether the address lies in this network; addresses of the other IP family never do. */
    public boolean contains(InetAddress address) {
        byte[] a = address.getAddress();
        return a.length == network.length && java.util.Arrays.equals(mask(a, prefixLength), network);
    }
    private static byte[] mask(byte[] address, int prefixLength) {
        byte[] masked = address.clone();
        for (int i = 0; i < masked.length; i++) {
            int bits = Math.max(0, Math.min(8, prefixLength - i * 8));
            masked[i] &= (byte) (0xff << (8 - bits));
        }
        return masked;
    }

    @Override
    public String toString() {
        try {
            return InetAddress.getByAddress(network).getHostAddress() + "/" + prefixLength;
        } catch (java.net.UnknownHostException e) {
            return "invalid network";
        }
    }
}

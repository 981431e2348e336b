/*
 * Hash key pairing a client address with a name; two keys match when both parts are equal, and the
 * hash XORs both parts' hashes to stay consistent with equals.
 */
package com.peldavik.common.access;

import com.google.protobuf.ByteString;

import java.net.InetAddress;

class ClientKey {
    private final InetAddress address;
    private final ByteString name;

    ClientKey(InetAddress address, ByteString name) {
        this.address = address;
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        ClientKey key = (ClientKey) other;
        return address.equals(key.address) && name.equals(key.name);
    }

    @Override
    public int hashCode() {
        return address.hashCode() ^ name.hashCode();
    }
}

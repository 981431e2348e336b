/*
 * One network paired with a read-only flag for a volume; address checks delegate to the network.
 */
package com.peldavik.common.access;

import com.peldavik.network.AddressParser;

import java.net.InetAddress;

class VolumeNetworkAccess {
    private final AddressParser network;
    private final boolean readOnly;

    public VolumeNetworkAccess(AddressParser network, boolean readOnly) {
        this.network = network;
        this.readOnly = readOnly;
    }

    public boolean containsAddress(InetAddress address) {
        return network.contains(address);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        // Prints the network followed by ",ro" or ",rw", as used in TenantNetworkAccess.toString.
        return network.toString() + "," + ((readOnly) ? "ro" : "rw");
    }

}

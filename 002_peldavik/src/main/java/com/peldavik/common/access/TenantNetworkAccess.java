/*
 * Holds one tenant's network rules: a list of tenant-wide networks plus a multimap from volume
 * name bytes to VolumeNetworkAccess entries. isAddressAllowed checks only the tenant-wide list,
 * while per-volume rules are fetched separately through getVolumeNetworks.
 */
package com.peldavik.common.access;

import com.google.common.collect.HashMultimap;
import com.google.protobuf.ByteString;
import com.peldavik.network.AddressParser;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TenantNetworkAccess {
    private final List tenantNetworks;
    private final HashMultimap volumeNetworks;

    public TenantNetworkAccess(List tenantNetworks, HashMultimap volumeNetworks) {
        this.tenantNetworks = tenantNetworks;
        this.volumeNetworks = volumeNetworks;
    }

    public boolean isAddressAllowed(InetAddress address) {
        // Returns on the first network containing the address; an empty list allows nothing.
        for (AddressParser network : (List<AddressParser>) this.tenantNetworks) {
            if (network.contains(address))
                return true;
        }
        return false;
    }

    /** True if the tenant names networks of its own (else only per-volume rules, if any). */
    public boolean restrictsTenantNetworks() {
        return !tenantNetworks.isEmpty();
    }

    public Set getVolumeNetworks(ByteString volumeName) {
        // Guava's HashMultimap.get never returns null; an unknown volume yields an empty set,
        // which is a live view that writes through to the multimap.
        return volumeNetworks.get(volumeName);
    }

    @Override
    public String toString() {
        String s = "";
        // Each volume rule becomes an indented line such as "  vol1: <network>,ro".
        for (Map.Entry entry : (Set<Map.Entry>) volumeNetworks.entries()) {
            s += "  " + ((ByteString) entry.getKey()).toStringUtf8() + ": " +
                    ((VolumeNetworkAccess) entry.getValue()).toString() + "\n";
        }
        return "Tenant networks: " + tenantNetworks.toString() + "\nVolume networks:\n" + s;
    }
}

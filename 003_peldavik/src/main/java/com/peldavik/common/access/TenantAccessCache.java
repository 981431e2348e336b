package com.peldavik.common.access;

import com.google.common.collect.HashMultimap;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANT$VolumeAccess;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers which access a client address has to the volumes of a tenant, from the tenants'
 * network restrictions (restrict_to_network for the tenant, volume_access per volume). A tenant
 * without any restriction, or one not known, gives unrestricted access.
 */
public class TenantAccessCache {

    private final TenantGroupStore store;

    /** Tenants that configure network rules of which none could be parsed; they get no access. */
    private final Set<ByteString> deniedTenants = ConcurrentHashMap.newKeySet();

    public TenantAccessCache(TenantGroupStore store) {
        this.store = store;
    }

    /** Takes the network rules of the given tenants; other tenants keep theirs. */
    public void update(List<TENANT$Tenant> tenants) {
        for (TENANT$Tenant tenant : tenants) {
            List<AddressParser> tenantNetworks = new ArrayList<>();
            for (String network : tenant.getRestrictToNetworkList()) {
                AddressParser subnet = parse(network, tenant);
                if (subnet != null) {
                    tenantNetworks.add(subnet);
                }
            }
            HashMultimap<ByteString, VolumeNetworkAccess> volumeNetworks = HashMultimap.create();
            for (TENANT$VolumeAccess access : tenant.getVolumeAccessList()) {
                AddressParser subnet = parse(access.getRestrictToNetwork(), tenant);
                if (subnet != null) {
                    volumeNetworks.put(access.getVolumeUuidBytes(), new VolumeNetworkAccess(subnet, access.getReadOnly()));
                }
            }
            if (tenantNetworks.isEmpty() && volumeNetworks.isEmpty()
                    && (!tenant.getRestrictToNetworkList().isEmpty() || !tenant.getVolumeAccessList().isEmpty())) {
                deniedTenants.add(tenant.getTenantIdBytes());
            } else {
                deniedTenants.remove(tenant.getTenantIdBytes());
            }
            if (tenantNetworks.isEmpty() && volumeNetworks.isEmpty()) {
                store.remove(tenant.getTenantIdBytes());
            } else {
                store.put(tenant.getTenantIdBytes(), new TenantNetworkAccess(tenantNetworks, volumeNetworks));
            }
        }
    }
    /**
     * The access of an address to a volume (null: to the tenant as such). Rules for the volume
     * decide if there are any (read-write wins over read-only); else the tenant's networks.
     */
    public ResolvedHost resolve(InetAddress address, ByteString tenantId, ByteString volumeUuid) {
        return new ResolvedHost(getAccessState(address, tenantId, volumeUuid), getGroups(address));
    }

    public int getAccessState(InetAddress address, ByteString tenantId, ByteString volumeUuid) {
        if (tenantId != null && deniedTenants.contains(tenantId)) {
            return ResolvedHost.ACCESS_DENIED;
        }
        TenantNetworkAccess access = store.get(tenantId);
        if (access == null) {
            return ResolvedHost.UNRESTRICTED;
        }
        if (volumeUuid != null) {
            @SuppressWarnings("unchecked")
            Set<VolumeNetworkAccess> volumeNetworks = access.getVolumeNetworks(volumeUuid);
            if (!volumeNetworks.isEmpty()) {
                int state = ResolvedHost.ACCESS_DENIED;
                for (VolumeNetworkAccess network : volumeNetworks) {
                    if (network.containsAddress(address)) {
                        state = network.isReadOnly() && state != ResolvedHost.READ_WRITE
                                ? ResolvedHost.READ_ONLY : ResolvedHost.READ_WRITE;
                    }
                }
                return state;
            }
        }
        if (!access.restrictsTenantNetworks()) {
            return ResolvedHost.UNRESTRICTED;
        }
        return access.isAddressAllowed(address) ? ResolvedHost.READ_WRITE : ResolvedHost.ACCESS_DENIED;
    }

    /** The tenants whose networks contain the address. */
    public Set<ByteString> getGroups(InetAddress address) {
        Set<ByteString> groups = new HashSet<>();
        for (Map.Entry<ByteString, TenantNetworkAccess> e : store.snapshot().entrySet()) {
            if (e.getValue().restrictsTenantNetworks() && e.getValue().isAddressAllowed(address)) {
                groups.add(e.getKey());
            }
        }
        return groups;
    }

    private AddressParser parse(String network, TENANT$Tenant tenant) {
        try {
            return AddressParser.parse(network);
        } catch (ErrorResponseException | IllegalArgumentException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Ignoring invalid network '%s' of tenant %s: %s", network,
                    tenant.getTenantId(), e.getMessage());
            return null;
        }
    }
}

package com.peldavik.common.access;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The network access rules of the known tenants, by tenant id. */
public class TenantGroupStore {

    private final Map<ByteString, TenantNetworkAccess> tenants = new ConcurrentHashMap<>();

    public TenantNetworkAccess get(ByteString tenantId) {
        return tenants.get(tenantId);
    }

    public void put(ByteString tenantId, TenantNetworkAccess access) {
        tenants.put(tenantId, access);
    }

    public void remove(ByteString tenantId) {
        tenants.remove(tenantId);
    }

    /** A copy of the rules, tenant id -> TenantNetworkAccess. */
    public Map<ByteString, TenantNetworkAccess> snapshot() {
        return new HashMap<>(tenants);
    }
}

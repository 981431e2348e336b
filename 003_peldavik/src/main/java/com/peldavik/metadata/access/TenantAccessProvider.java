package com.peldavik.metadata.access;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.ResolvedHost;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;

/** Tenant network rules and privileges, as the tenant registry keeps them. */
public interface TenantAccessProvider {

    /** The access of a client address to a volume (null: to the tenant as such) of a tenant. */
    ResolvedHost resolveAccess(InetAddress address, ByteString tenantId, ByteString volumeUuid);

    /** The tenants whose networks contain the address. */
    Set getGroups(InetAddress address);

    /** True if the user or one of its groups is privileged in the tenant. */
    boolean isMember(ByteString tenantId, ByteString userName, List groups);
}

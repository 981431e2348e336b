/*
 * Filters volumes by tenant id and volume uuid, admitting a volume only when it passes both
 * checks. forTenant builds the usual case of one tenant with no volume limit.
 */
package com.peldavik.common.access;

import com.google.common.base.Predicate;
import com.google.protobuf.ByteString;

import java.util.Collections;
import java.util.Set;

/**
 * Restricts access to volumes of some tenants and/or to some volumes; an empty set does not
 * restrict.
 */
public class AccessRestrictions implements Predicate<TenantIdentity> {

    private final Set<ByteString> tenants;
    private final Set<ByteString> volumes;

    public AccessRestrictions(Set<ByteString> tenants, Set<ByteString> volumes) {
        this.tenants = tenants;
        this.volumes = volumes;
    }

    public static AccessRestrictions forTenant(ByteString tenantId) {
        return new AccessRestrictions(Collections.singleton(tenantId), Collections.<ByteString>emptySet());
    }

    @Override
    public boolean apply(TenantIdentity volume) {
        // Example: tenants {t1} with no volumes admits (t1, v9) and rejects (t2, v9); adding
        // volumes {v9} admits only v9 of t1.
        return (tenants.isEmpty() || tenants.contains(volume.getTenantIdBytes()))
                && (volumes.isEmpty() || volumes.contains(volume.getUuidBytes()));
    }

    @Override
    public String toString() {
        return "AccessRestrictions(tenants " + tenants + ", volumes " + volumes + ")";
    }
}

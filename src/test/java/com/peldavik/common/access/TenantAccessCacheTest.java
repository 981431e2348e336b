/*
 * Checks that a tenant restricted to a network that cannot be parsed denies an address inside the
 * intended range, instead of losing its restriction.
 */
package com.peldavik.common.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.proto.TENANT$Tenant;
import java.net.InetAddress;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class TenantAccessCacheTest {

    @Test
    void tenantWhoseOnlyNetworkIsMistypedAdmitsNoAddress() throws Exception {
        TenantAccessCache cache = new TenantAccessCache(new TenantGroupStore());
        cache.update(Collections.singletonList(
                TENANT$Tenant.newBuilder().setTenantId("t1").addRestrictToNetwork("10.0.0.O/8").build()));
        assertEquals(ResolvedHost.ACCESS_DENIED,
                cache.getAccessState(InetAddress.getByName("10.0.0.1"), ByteString.copyFromUtf8("t1"), null));
    }
}

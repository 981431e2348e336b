/*
 * Applies two full tenant lists in a row, each with one tenant and its network restriction. The
 * memberships are then expected to hold only the second tenant, t2.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.proto.TENANT$StreamTenantEventsResponse;
import com.peldavik.proto.TENANT$Tenant;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** A full tenant list after (re)subscribing replaces what the registry held before. */
class TenantRegistryTest {

    @Test
    void fullListDropsATenantItNoLongerHolds() {
        TenantRegistry registry = new TenantRegistry("metadata-1", null, null);
        registry.applyResponse(TENANT$StreamTenantEventsResponse.newBuilder().addTenant(TENANT$Tenant.newBuilder()
                .setTenantId("t1").addRestrictToNetwork("10.0.0.0/8")).build(), true);
        // The true flag marks the response as a full list. t1 is missing from this one, so it must
        // be gone afterwards.
        registry.applyResponse(TENANT$StreamTenantEventsResponse.newBuilder().addTenant(TENANT$Tenant.newBuilder()
                .setTenantId("t2").addRestrictToNetwork("10.1.0.0/16")).build(), true);

        assertEquals(Collections.singleton(ByteString.copyFromUtf8("t2")), registry.getMemberships().keySet());
    }
}

/*
 * Drives a QuotaManager over a QuotaDatabase whose usage source is the Usage stub. One shared
 * logical-byte count is changed between assertions to walk the system through a 10 000-byte
 * licence and a 1000-byte pool on one volume. At 950 the volume shows in the enforced multimap,
 * and at 1000 it moves to the entity multimap. At 9 500 the licence unit appears in
 * getOutOfQuotaResourceUnits, and at 10 000 it becomes an out-of-quota resource held by the system
 * entity. The manager rereads usage on every query, so no reload is needed between steps.
 */
package com.peldavik.registry.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;
import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL$Usage;
import com.peldavik.proto.LICENSE$LicenseDetails;
import com.peldavik.proto.QUOTA$EntitiesByResource;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL$Resource;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.registry.accounting.DeviceFileStats;
import com.peldavik.registry.database.cache.QuotaDatabase;
import com.peldavik.registry.database.cache.UsageTotals;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.registry.quota.QuotaNotifier;
import org.junit.jupiter.api.Test;

import java.util.Set;

/**
 * Licence capacity limits are enforced (handed to the services as out of quota) only once the system's usage
 * reaches them; a quota pool is low on quota from 90 % of its limit and out of quota at it.
 */
class QuotaManagerTest {
    /**
     * The licence allows 10 000 allocated bytes with enforcement on; 90 % of that is 9 000, so 9
     * 500 is past the low mark and 10 000 reaches the cap.
     */
    private static final LICENSE$LicenseDetails TEN_KB = LICENSE$LicenseDetails.newBuilder()
            .setLimitedToTotalAllocatedBytes(10_000).setEnforceCapacityLimits(true).build();
    /**
     * The single consuming entity, volume "vol-1" of tenant "t", to which pool p1 is assigned
     * below.
     */
    private static final QUOTADATAMODEL$ConsumingEntity VOLUME = QUOTADATAMODEL$ConsumingEntity.newBuilder()
            .setType(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME).setIdentifier("vol-1").setTenantId("t").build();

    /** Every consumer uses the same logical bytes. */
    static final class Usage extends QuotaPoolDatabase {
        /**
         * Read on every usage query, so setting it between assertions changes what the manager
         * sees.
         */
        long logicalBytes;

        Usage() {
            super(null, null);
        }

        /**
         * reload does nothing, so pools and usage come only from what the test sets.
         */
        @Override
        public void reload() {
        }

        @Override
        public DeviceFileStats getTenantUsage(ByteString tenantId) {
            return UsageTotals.of(null, ACCOUNTINGDATAMODEL$Usage.newBuilder().setLogicalBytes(logicalBytes).build());
        }

        /**
         * Volume usage delegates to tenant usage, so a volume and its tenant always report the
         * same bytes.
         */
        @Override
        public DeviceFileStats getVolumeUsage(ByteString volumeId) {
            return getTenantUsage(null);
        }
    }

    @Test
    void licenceLimitAndPoolsFollowTheUsage() {
        Usage usage = new Usage();
        QuotaDatabase database = new QuotaDatabase(usage, null);
        QuotaManager quotas = new QuotaManager(database, new QuotaNotifier(null));
        quotas.setEventProcessor(() -> { });
        quotas.applyLicenseLimits(TEN_KB);
        // Pool p1 limits vol-1 to 1000 logical bytes, so its low mark is 900 and its limit 1000.
        database.setPool("p1", QUOTADATAMODEL$QuotaPool.newBuilder().setAssignedEntity(VOLUME)
                .addQuota(QUOTADATAMODEL$Resource.newBuilder().setUnit(QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE)
                        .setValue(1000)).build());

        usage.logicalBytes = 0;
        assertTrue(quotas.getOutOfQuotaResources().isEmpty(), "an unused system is not over its licence");
        assertTrue(quotas.getEnforcedEntityMultimap().isEmpty());
        assertTrue(quotas.getEntityMultimap().isEmpty());

        // 950 is 95 % of the pool's 1000: past 900 but below 1000, so the volume is low but not
        // out.
        usage.logicalBytes = 950;
        assertTrue(quotas.getEnforcedEntityMultimap().containsValue(VOLUME), "low on quota above 90 %");
        assertTrue(quotas.getEntityMultimap().isEmpty());

        // At exactly 1000 the pool is out; the same 1000 bytes are only 10 % of the licence, so
        // the system is not.
        usage.logicalBytes = 1000;
        assertTrue(quotas.getEntityMultimap().containsValue(VOLUME), "out of quota at the limit");
        assertTrue(quotas.getEnforcedEntityMultimap().isEmpty());
        assertTrue(quotas.getOutOfQuotaResources().isEmpty());

        // 9 500 is 95 % of the licence: past 9 000 but under 10 000, so the unit is reported low
        // while no resource is out.
        usage.logicalBytes = 9_500;
        assertEquals(Set.of(QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE), quotas.getOutOfQuotaResourceUnits(),
                "the system is low on its licence above 90 %");
        assertTrue(quotas.getOutOfQuotaResources().isEmpty());

        // At the cap the unit leaves the low set and becomes the single out-of-quota resource,
        // held by QuotaDatabase.SYSTEM_ENTITY rather than by the volume.
        usage.logicalBytes = 10_000;
        assertTrue(quotas.getOutOfQuotaResourceUnits().isEmpty());
        QUOTA$EntitiesByResource over = (QUOTA$EntitiesByResource) Iterables.getOnlyElement(
                quotas.getOutOfQuotaResources());
        assertEquals(QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE, over.getResourceUnit());
        assertEquals(QuotaDatabase.SYSTEM_ENTITY, over.getConsumingEntity(0));
    }
}

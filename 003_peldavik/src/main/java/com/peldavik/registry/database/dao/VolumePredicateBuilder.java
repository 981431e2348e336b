package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.d.model.Volume;

import java.util.Collection;

/**
 * Builds the filter of a volume listing: volumes with a replica on one of the given devices, that
 * the caller may list, of one tenant, mirrored ones only if asked for.
 */
public class VolumePredicateBuilder {
    private Collection<Long> deviceIds;
    private AccessContext access;
    private String tenantId;
    private boolean includeMirrored;

    public static VolumePredicateBuilder builder() {
        return new VolumePredicateBuilder();
    }

    /** Volumes with a replica on one of the devices; all volumes for null or empty. */
    public VolumePredicateBuilder withVolumeUuids(Collection<Long> deviceIds) {
        this.deviceIds = deviceIds;
        return this;
    }

    /** Volumes the caller may list; all volumes for null. */
    public VolumePredicateBuilder withAccess(AccessContext access) {
        this.access = access;
        return this;
    }

    /** Volumes of the tenant; all tenants for null. */
    public VolumePredicateBuilder withTenantDomain(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public VolumePredicateBuilder includeMirrored(boolean includeMirrored) {
        this.includeMirrored = includeMirrored;
        return this;
    }

    public Predicate<Volume> build() {
        final Collection<Long> devices = deviceIds;
        final AccessContext context = access;
        final String tenant = tenantId;
        final boolean mirrored = includeMirrored;
        return volume -> {
            if (devices != null && !devices.isEmpty()
                    && volume.getReplicaDeviceIds().stream().noneMatch(devices::contains)) {
                return false;
            }
            if (context != null && !context.hasPermission(Permission.VOLUME_LIST, volume.getTenantIdBytes())) {
                return false;
            }
            if (tenant != null && !tenant.equals(volume.getTenantId())) {
                return false;
            }
            return mirrored || !volume.hasAsyncReplicationSource();
        };
    }
}

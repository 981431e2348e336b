/*
 * A predicate over volumes that passes a volume only if it meets every constraint the builder set.
 * The constraints are tenant id, membership in a tenant id set, no async replication source, name,
 * and overlap of replica device ids with an id set. Authorization for VOLUME_LIST is checked last.
 * Constraints that were not set are skipped.
 */
package com.peldavik.registry.database.store;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.d.model.Volume;

import java.util.Collection;
import java.util.Set;

/**
 * This class allows to filter out multiple entries from a list of volumes.
 * Prefer creating a builder from the static method builder
 */
public class VolumeFilter implements Predicate {

    private final boolean allowAsyncReplication;
    private final String volumeName;
    private final String tenantId;
    private final Collection tenantIds;
    /**
     * The builder replaces a missing set with an empty one, so this field is not null when built
     * that way, and an empty set means no id filter.
     */
    private final Set ids;
    private final AccessContext authorizer;

    VolumeFilter(
            boolean allowAsyncReplication,
            String volumeName,
            String tenantId,
            Collection tenantIds,
            AccessContext authorizer,
            Set ids
    ) {
        this.allowAsyncReplication = allowAsyncReplication;
        this.volumeName = volumeName;
        this.tenantId = tenantId;
        this.tenantIds = tenantIds;
        this.authorizer = authorizer;
        this.ids = ids;
    }


    public boolean matches(Volume volume) {
        if (tenantId != null) {
            if (!volume.getTenantId().equals(tenantId)) {
                return false;
            }
        }

        if (tenantIds != null) {
            // Membership is tested with the tenant id bytes, so the collection must hold values of
            // that same type.
            if (!tenantIds.contains(volume.getTenantIdBytes())) {
                return false;
            }
        }

        if (!allowAsyncReplication) {
            if (volume.hasAsyncReplicationSource()) {
                return false;
            }
        }

        if (!Strings.isNullOrEmpty(volumeName)) {
            if (!volumeName.equals(volume.getName())) {
                return false;
            }
        }

        // Example: ids {3, 9} and replica device ids [5, 9] match on 9, while [5, 7] is rejected.
        if (!ids.isEmpty()) {
            boolean match = false;
            for (long id : (Collection<Long>) volume.getReplicaDeviceIds()) {
                if (ids.contains(id)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                return false;
            }
        }

        // Authorization is requested only for volumes that passed every other check; without an
        // authorizer, all such volumes pass.
        if (authorizer != null) {
            return authorizer.isAuthorized(Permission.VOLUME_LIST, volume.getTenantIdBytes());
        } else {
            return true;
        }
    }

    public static VolumeFilterBuilder builder() {
        return new VolumeFilterBuilder();
    }

    /**
     * Raw Predicate entry point; any argument that is not a Volume fails with a
     * ClassCastException.
     */
    @Override
    public boolean apply(Object volume) {
        return matches((Volume)volume);
    }
}

package com.peldavik.registry.database.store;

import com.google.common.base.Predicate;
import com.peldavik.common.access.AccessContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The class creates a volume filter via the builder pattern. A factory method
 * can be found in the [VolumeFilter] class.
 */
public class VolumeFilterBuilder {
    /**
     * Volumes with an async replication source are included unless this is turned off; every other
     * criterion starts unset and filters nothing.
     */
    private boolean allowAsyncReplication = true;
    private String volumeName;
    private String tenantId;
    private Collection tenantIds;
    private Set ids;
    private AccessContext authorizer;

    VolumeFilterBuilder() {}

    /**
     * Sets the name to search for. Empty strings are ignored.
     */
    VolumeFilterBuilder setName(String name) {
        // A null or empty name disables the name check.
        this.volumeName = name;
        return this;
    }

    /**
     * Sets the tenant ids to search for. The class assumes
     * elements are of type ByteString. Null values are ignored.
     */
    public VolumeFilterBuilder setTenantIds(Collection tenantIds) {
        this.tenantIds = tenantIds;
        return this;
    }

    /**
     * Sets the tenant id to search for. Null is ignored
     */
    public VolumeFilterBuilder setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Sets the ids to search for
     */
    public VolumeFilterBuilder setIds(Set ids) {
        this.ids = ids;
        return this;
    }

    /**
     * Allows async replication source for volume
     */
    public VolumeFilterBuilder setAllowAsyncReplication(boolean allowAsyncReplication) {
        this.allowAsyncReplication = allowAsyncReplication;
        return this;
    }

    /**
     * Restricts output to Volumes AccessContext is authorized to see
     */
    public VolumeFilterBuilder setAuthorizer(AccessContext authorizer) {
        this.authorizer = authorizer;
        return this;
    }

    /**
     * A null id set becomes an empty set, so the filter can call isEmpty without a null check. The
     * collections are stored by reference, so changes made to them after build show up in the
     * filter.
     */
    public Predicate build() {
        return new VolumeFilter(
                allowAsyncReplication,
                volumeName,
                tenantId,
                tenantIds,
                authorizer,
                ids == null
                        ? Collections.emptySet()
                        : ids
        );
    }
}

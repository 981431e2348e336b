package com.peldavik.common.placement;

import com.peldavik.common.access.TenantIdentity;

/**
 * The volume (or, for a tenant-wide subject, only the tenant) that placement policies are
 * resolved for: getUuidBytes() is the volume UUID (empty for a tenant), getTenantIdBytes() its
 * tenant.
 */
public interface PlacementSpec extends TenantIdentity {
}

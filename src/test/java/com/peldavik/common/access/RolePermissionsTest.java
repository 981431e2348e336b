/*
 * Checks the role-to-permission rules: isAllowed for global roles, and isAllowedInTenant for roles
 * that hold only within a tenant.
 */
package com.peldavik.common.access;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RolePermissionsTest {

  @Test
  void globalRolesInheritNarrowerRights() {
    // SUPER_USER and FILESYSTEM_ADMIN hold these rights. No global role gets the bucket-resolve
    // right, and the lesser and tenant roles get no volume rights through isAllowed.
    assertTrue(RolePermissions.isAllowed(Role.SUPER_USER, Permission.VOLUME_CREATE));
    assertTrue(RolePermissions.isAllowed(Role.FILESYSTEM_ADMIN, Permission.CONFIGURATION_GET_CLUSTER_NAME));
    assertFalse(RolePermissions.isAllowed(Role.SUPER_USER, Permission.BUCKET_RESOLVE));
    assertFalse(RolePermissions.isAllowed(Role.HARDWARE_OPERATOR, Permission.VOLUME_CREATE));
    assertFalse(RolePermissions.isAllowed(Role.UNPRIVILEGED_USER, Permission.VOLUME_LIST));
    assertFalse(RolePermissions.isAllowed(Role.TENANT_ADMIN, Permission.VOLUME_CREATE));
  }

  @Test
  void tenantRolesAreCheckedOnlyInTheirTenant() {
    // Within its tenant, a tenant admin may create volumes and an unprivileged S3 user may resolve
    // buckets, while a tenant member may not create volumes.
    assertTrue(RolePermissions.isAllowedInTenant(Role.TENANT_ADMIN, Permission.VOLUME_CREATE));
    assertTrue(RolePermissions.isAllowedInTenant(Role.UNPRIVILEGED_S3_USER, Permission.BUCKET_RESOLVE));
    assertFalse(RolePermissions.isAllowedInTenant(Role.TENANT_MEMBER, Permission.VOLUME_CREATE));
    // Asking isAllowedInTenant about a global role throws IllegalArgumentException instead of
    // returning false.
    assertThrows(IllegalArgumentException.class,
        () -> RolePermissions.isAllowedInTenant(Role.SUPER_USER, Permission.VOLUME_CREATE));
  }
}

/*
 * Maps each Role to the Permission values it grants and answers whether a role holds a given
 * permission. Each role's rights sit in a static EnumSet, and a static initializer widens the
 * global sets in place so that higher roles inherit the rights of lower ones; the hardware
 * operator set and the three tenant sets keep their declared contents. isAllowed answers for the
 * global roles and isAllowedInTenant for the tenant-scoped roles, so a caller must pick the check
 * that matches the role's scope: the wrong one yields false or an IllegalArgumentException.
 */
package com.peldavik.common.access;

import java.util.EnumSet;
import java.util.Set;

public class RolePermissions {
  // NOTE: This is the minimum set of RPCs allowed for unprivileged users in
  // the management API.
  private static EnumSet unprivilegedUserRights = EnumSet.of(
      Permission.CONFIGURATION_GET_POLICY_ENGINE_ENABLED,
      Permission.CONFIGURATION_GET_CLUSTER_NAME,
      Permission.CONFIGURATION_GET_USER_DIRECTORY_INFOS);

  /**
   * Checked only by isAllowedInTenant for UNPRIVILEGED_S3_USER, and the static initializer neither
   * adds to it nor copies it into any other set.
   */
  private static EnumSet unprivilegedS3UserRights = EnumSet.of(
      Permission.VOLUME_CREATE,
      Permission.BUCKET_RESOLVE,
      Permission.BUCKET_CREATE,
      Permission.BUCKET_DELETE,
      Permission.BUCKET_VOLUME_CREATE,
      Permission.BUCKET_SET_DEFAULT_VOLUME,
      Permission.BUCKET_LIST,
      Permission.BUCKET_UPDATE_CORS_CONFIGURATION,
      Permission.BUCKET_DELETE_CORS_CONFIGURATION,
      Permission.BUCKET_UPDATE_WEBSITE_CONFIGURATION,
      Permission.BUCKET_DELETE_WEBSITE_CONFIGURATION);

  /**
   * Used as declared for HARDWARE_OPERATOR: it is not widened and not merged elsewhere, so a
   * device right listed here reaches another role only if that role's own set lists it.
   */
  private static EnumSet hardwareOperatorRights = EnumSet.of(
      Permission.CONFIGURATION_GET_POLICY_ENGINE_ENABLED,
      Permission.CONFIGURATION_GET_CLUSTER_NAME,
      Permission.DEVICE_LIST,
      Permission.DEVICE_UPDATE_LED,
      Permission.DEVICE_TAGS_GET,
      Permission.DEVICE_GROUPS_GET);

  /**
   * Checked only for TENANT_MEMBER inside a tenant and not merged anywhere, so a tenant admin does
   * not inherit it; for example QUOTA_USER_GET is here but absent from tenantAdminRights.
   */
  private static Set tenantMemberRights = EnumSet.of(
      Permission.ACCOUNTING_USER_GET,
      Permission.VOLUME_LIST,
      Permission.QUOTA_USER_GET,
      Permission.QUERY_METADATA_WITH_POSIX_ACCESS_CONTROL);

  /**
   * Serves TENANT_ADMIN inside a tenant and is also merged into filesystemAdminRights, which is in
   * turn merged into superUserRights, so each right here is granted to those two global roles as
   * well.
   */
  private static EnumSet tenantAdminRights = EnumSet.of(
      Permission.VOLUME_CREATE,
      Permission.VOLUME_DELETE,
      Permission.VOLUME_RENAME,
      Permission.VOLUME_LIST,
      Permission.VOLUME_ERASE,
      Permission.VOLUME_ERASE_CANCEL,
      Permission.ACCOUNTING_GET,
      Permission.ACCOUNTING_USER_GET,
      Permission.TENANT_GET,
      Permission.TENANT_UPDATE,
      Permission.LABELS_TENANT_SET,
      Permission.LABELS_TENANT_GET,
      Permission.LABELS_VOLUME_SET,
      Permission.LABELS_VOLUME_GET,
      Permission.QUOTA_GET,
      Permission.QUOTA_CREATE,
      Permission.QUOTA_UPDATE,
      Permission.QUOTA_DELETE,
      Permission.CERTIFICATE_CREATE,
      Permission.CERTIFICATE_UPDATE,
      Permission.CERTIFICATE_GET,
      Permission.VOLUME_SNAPSHOT_CREATE,
      Permission.VOLUME_SNAPSHOT_DELETE,
      Permission.VOLUME_SNAPSHOT_LIST,
      Permission.BUCKET_UNPUBLISH_VOLUME,
      Permission.BUCKET_CREATE,
      Permission.BUCKET_DELETE,
      Permission.BUCKET_PUBLISH_VOLUME,
      Permission.QUERY_METADATA_ALL);

  /**
   * After the static initializer this also holds unprivilegedUserRights and is itself copied into
   * filesystemAdminRights and superUserReadonlyRights.
   */
  private static EnumSet filesystemAdminReadonlyRights = EnumSet.of(
      Permission.ACCOUNTING_USER_GET,
      Permission.ACCOUNTING_GET,
      Permission.FILE_RESOLVE_PATH,
      Permission.FILE_METADATA_GET,
      Permission.SERVICES_GET,
      Permission.QUOTA_GET,
      Permission.ACCOUNTING_FAILUREDOMAINS_GET,
      Permission.KEYSTORE_GET_STATUS,
      Permission.TENANT_GET,
      Permission.VOLUME_LIST,
      Permission.VOLUME_SNAPSHOT_LIST,
      Permission.LABELS_TENANT_GET,
      Permission.LABELS_VOLUME_GET,
      Permission.AUDIT_LOG_READ,
      Permission.POLICY_RULE_GET,
      Permission.DEVICE_TAGS_GET);

  private static EnumSet filesystemAdminRights = EnumSet.of(
      Permission.TENANT_CREATE,
      Permission.TENANT_UPDATE,
      Permission.TENANT_DELETE,
      Permission.BUCKET_UNPUBLISH_VOLUME,
      Permission.CONFIGURATION_VOLUME_SET,
      Permission.CONFIGURATION_VOLUME_GET,
      Permission.VOLUME_MIRROR_CREATE,
      Permission.VOLUME_MIRROR_DISCONNECT,
      Permission.POLICY_RULE_CREATE,
      Permission.POLICY_RULE_UPDATE,
      Permission.POLICY_RULE_DELETE);

  /**
   * Widened below by the read-only filesystem admin rights, but it gains no tenant admin or write
   * rights, so a read-only super user cannot create volumes.
   */
  private static EnumSet superUserReadonlyRights = EnumSet.of(
      Permission.MAINTENANCE_TASK_GET,
      Permission.KEYSTORE_GET,
      Permission.LICENSE_KEY_VERIFY,
      Permission.LICENSE_KEY_GET,
      Permission.USER_GET,
      Permission.DEVICE_LIST,
      Permission.DEVICE_GROUPS_GET,
      Permission.LABELS_SERVICE_GET,
      Permission.ALERTS_GET,
      Permission.NOTIFICATIONS_GET,
      Permission.VOLUMES_CHECK_REPLICAS,
      Permission.VOLUME_MODE_GET,
      Permission.VOLUME_REPLICA_SET_GET,
      Permission.CONFIGURATION_SYSTEM_GET,
      Permission.CONFIGURATION_VIRTUALIPS_GET,
      Permission.CONFIGURATION_EXPORTS_GET,
      Permission.CONFIGURATION_EXTERNALLOCATIONS_GET,
      Permission.HEALTHMANAGER_STATUS_GET,
      Permission.REGISTRY_REPLICASET_GET);

  /**
   * Once the initializer has run, this is the union of every set except the hardware operator,
   * tenant member and S3 user sets.
   */
  private static EnumSet superUserRights = EnumSet.of(
      Permission.MAINTENANCE_TASK_MANAGE,
      Permission.KEYSTORE_MANAGE,
      Permission.KEYSTORE_UNLOCK_MASTER,
      Permission.LICENSE_KEY_SET,
      Permission.LICENSE_ACCEPT_TERMS_AND_CONDITIONS,
      Permission.LABELS_SERVICE_SET,
      Permission.LABELS_DELETE_NONEXISTING,
      Permission.USER_CREATE,
      Permission.USER_DELETE,
      Permission.USER_UPDATE,
      Permission.AUDIT_LOG_CLEAR,
      Permission.NOTIFICATIONS_CONFIGURE,
      Permission.ALERTS_CONFIGURE,
      Permission.ALERTS_SILENCE,
      Permission.CA_MANAGE,
      Permission.CSR_MANAGE,
      Permission.VOLUMES_RESET_TOMBSTONES,
      Permission.VOLUME_CHANGE_TENANT,
      Permission.VOLUME_MODE_SET,
      Permission.VOLUME_REPLICA_SET_MANAGE,
      Permission.VOLUME_MIRROR_SET_SOURCE,
      Permission.CONFIGURATION_SYSTEM_SET,
      Permission.CONFIGURATION_VIRTUALIPS_SET,
      Permission.CONFIGURATION_EXPORTS_SET,
      Permission.CONFIGURATION_EXTERNALLOCATIONS_SET,
      Permission.REGISTRY_REPLICASET_UPDATE,
      Permission.NETWORKTEST_MANAGE,
      Permission.DEVICE_UPDATE,
      Permission.DEVICE_UPDATE_LED,
      Permission.DEVICE_GROUPS_GET);

  static {
    // Must run first: the addAll calls below copy element by element, so the unprivileged rights
    // reach the admin and super user sets only if they are already inside this set when it is
    // copied.
    filesystemAdminReadonlyRights.addAll(unprivilegedUserRights);

    // filesystem admins have all read-only filesystem admin rights and all tenant admin rights
    filesystemAdminRights.addAll(filesystemAdminReadonlyRights);
    // Runs before superUserRights copies this set, so super users get the tenant admin rights too.
    filesystemAdminRights.addAll(tenantAdminRights);

    // everything that a read-only filesystem admin can see, plus more
    superUserReadonlyRights.addAll(filesystemAdminReadonlyRights);

    // superusers have all filesystem admin and read-only superuser rights
    superUserRights.addAll(filesystemAdminRights);
    // Example: for CONFIGURATION_GET_CLUSTER_NAME, SUPER_USER passes because the right flowed from
    // unprivilegedUserRights into the read-only filesystem admin set, then into the read-only
    // super user set, and then into this one.
    superUserRights.addAll(superUserReadonlyRights);
  }

  static boolean hasNoImplicitRight(Permission req) {
    return false;
  }

  /** Whether the privileges of the role are allowed to access the request. */
  static boolean isAllowed(Role role, Permission needsPermission) {
    // A null role makes the switch throw NullPointerException. The tenant roles match no case and
    // fall through to the final return.
    switch (role) {
      case SUPER_USER:
        return superUserRights.contains(needsPermission);
      case SUPER_USER_READONLY:
        return superUserReadonlyRights.contains(needsPermission);
      case FILESYSTEM_ADMIN:
        return filesystemAdminRights.contains(needsPermission);
      case FILESYSTEM_ADMIN_READONLY:
        return filesystemAdminReadonlyRights
            .contains(needsPermission);
      case HARDWARE_OPERATOR:
        return hardwareOperatorRights.contains(needsPermission);
      case UNPRIVILEGED_USER:
        return unprivilegedUserRights.contains(needsPermission);
    }
    // Reached for TENANT_ADMIN, TENANT_MEMBER and UNPRIVILEGED_S3_USER, so a tenant role never
    // passes this global check.
    return false;
  }

  /** Whether the privileges of the role are allowed to access the request within a tenant.
   *
   * @throws IllegalArgumentException for roles that have no rights within a tenant context */
  static boolean isAllowedInTenant(Role role, Permission needAccess) {
    // Example: TENANT_ADMIN asking for VOLUME_CREATE returns true, while TENANT_MEMBER asking for
    // the same right returns false, since its set holds only four rights.
    switch (role) {
      case UNPRIVILEGED_S3_USER:
        return unprivilegedS3UserRights.contains(needAccess);
      case TENANT_ADMIN:
        return tenantAdminRights.contains(needAccess);
      case TENANT_MEMBER:
        return tenantMemberRights.contains(needAccess);
      // The global roles are rejected with an exception rather than false, so a call made with the
      // wrong check fails loudly and is not mistaken for a denial.
      case UNPRIVILEGED_USER:
      case FILESYSTEM_ADMIN:
      case FILESYSTEM_ADMIN_READONLY:
      case HARDWARE_OPERATOR:
      case SUPER_USER:
      case SUPER_USER_READONLY:
        // This is an internal error in the code, not the requestor.
        throw new IllegalArgumentException("Role " + role +
            " has no rights within tenant context, wrong check");
    }
    // Every Role constant is handled above; Java still requires a return after a switch that has
    // no default.
    return false;
  }
}

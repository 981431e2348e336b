package com.peldavik.ui.webconsole.client;

import java.util.Arrays;

/**
 * What the logged-in user may see and do in the console, derived from the role the API gave the
 * user at login. One instance for the whole console; {@link #setUser} updates it on each login.
 */
public class UserPrivileges {

  /** Parts of the console that are shown or hidden by role. */
  public enum UiFeature {
    DASHBOARD,
    VOLUMES,
    POLICY_RULES,
    QUOTAS,
    CLIENTS,
    TASKS,
    ALERT_RULES,
    SERVICES,
    DEVICES,
    DEVICE_MANAGER,
    AUDIT_LOG,
    LATEST_AUDIT_LOG,
    CONFIG,
    SUPPORT_DUMP,
    FEATURE_MANAGEMENT_UNPRIVILEGED_USER
  }

  public enum AccessType {
    NONE,
    READONLY,
    LIMITED_ACTIONS,
    FULL
  }

  /** The user that comes with a fresh installation. */
  public static final String DEFAULT_USER = "admin";

  /** Roles as the API names them (MGMTAPI UserRole). */
  public static final String SUPER_USER = "SUPER_USER";
  public static final String SUPER_USER_READONLY = "SUPER_USER_READONLY";
  public static final String FILESYSTEM_ADMIN = "FILESYSTEM_ADMIN";
  public static final String FILESYSTEM_ADMIN_READONLY = "FILESYSTEM_ADMIN_READONLY";
  public static final String HARDWARE_OPERATOR = "HARDWARE_OPERATOR";
  public static final String UNPRIVILEGED_USER = "UNPRIVILEGED_USER";

  private String loggedInUser;
  private String role;
  private boolean builtinDbUser;
  private boolean policyEngineEnabled;

  public void setUser(String loggedInUser, String role, boolean builtinDbUser,
      boolean policyEngineEnabled) {
    this.loggedInUser = loggedInUser;
    this.role = role;
    this.builtinDbUser = builtinDbUser;
    this.policyEngineEnabled = policyEngineEnabled;
  }

  public String getLoggedInUser() {
    return loggedInUser;
  }

  public String getRole() {
    return role;
  }

  /** The user comes from the registry's own user database (not LDAP etc.). */
  public boolean isBuiltinDbUser() {
    return builtinDbUser;
  }

  public boolean isDefaultPeldavikUser() {
    return DEFAULT_USER.equals(loggedInUser);
  }

  public boolean isPolicyEngineEnabled() {
    return policyEngineEnabled;
  }

  /**
   * With access types given, true if the user's access to the feature is one of them; without,
   * true if the user has any access to it.
   */
  public boolean hasAccessToFeature(UiFeature feature, AccessType... accessTypes) {
    AccessType access = getAccess(feature);
    if (accessTypes.length == 0) {
      return access != AccessType.NONE;
    }
    return Arrays.asList(accessTypes).contains(access);
  }

  /** The user's access to a feature; NONE when nobody is logged in or the role is unknown. */
  public AccessType getAccess(UiFeature feature) {
    if (role == null) {
      return AccessType.NONE;
    }
    switch (role) {
      case SUPER_USER:
        return feature == UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER
            ? AccessType.NONE : AccessType.FULL;
      case SUPER_USER_READONLY:
        return feature == UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER
            || feature == UiFeature.SUPPORT_DUMP ? AccessType.NONE : AccessType.READONLY;
      case FILESYSTEM_ADMIN:
      case FILESYSTEM_ADMIN_READONLY:
        AccessType fsAccess = FILESYSTEM_ADMIN.equals(role) ? AccessType.FULL : AccessType.READONLY;
        switch (feature) {
          case DASHBOARD:
          case VOLUMES:
          case POLICY_RULES:
          case QUOTAS:
          case CLIENTS:
          case TASKS:
          case AUDIT_LOG:
          case LATEST_AUDIT_LOG:
            return fsAccess;
          default:
            return AccessType.NONE;
        }
      case HARDWARE_OPERATOR:
        switch (feature) {
          case DASHBOARD:
          case SERVICES:
          case TASKS:
            return AccessType.READONLY;
          case DEVICES:
            return AccessType.LIMITED_ACTIONS;
          default:
            return AccessType.NONE;
        }
      case UNPRIVILEGED_USER:
        switch (feature) {
          case FEATURE_MANAGEMENT_UNPRIVILEGED_USER:
            return AccessType.FULL;
          case QUOTAS:
            return AccessType.LIMITED_ACTIONS;
          default:
            return AccessType.NONE;
        }
      default:
        return AccessType.NONE;
    }
  }
}

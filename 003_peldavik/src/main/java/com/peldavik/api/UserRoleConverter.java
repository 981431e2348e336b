/*
 * Maps each internal user data model role to the management API role of the same name, as a Guava
 * Function that can transform collections of roles.
 */
package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$UserRole;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserRole;

class UserRoleConverter implements Function<USERDATAMODEL$UserRole, MGMTAPI$UserRole> {

  @Override
  public MGMTAPI$UserRole apply(USERDATAMODEL$UserRole role) {
    return convertUserRole(role);
  }

  public MGMTAPI$UserRole convertUserRole(USERDATAMODEL$UserRole role) {
    // Eight roles are handled, each returning the same-named API constant. Any other value falls
    // out of the switch into an IllegalStateException that names the role, and a null role makes
    // the enum switch throw NullPointerException.
    switch (role) {
      case SUPER_USER:
        return MGMTAPI$UserRole.SUPER_USER;
      case OBSOLETE_DOMAIN_ADMIN:
        return MGMTAPI$UserRole.OBSOLETE_DOMAIN_ADMIN;
      case FILESYSTEM_ADMIN:
        return MGMTAPI$UserRole.FILESYSTEM_ADMIN;
      case SUPER_USER_READONLY:
        return MGMTAPI$UserRole.SUPER_USER_READONLY;
      case OBSOLETE_DOMAIN_ADMIN_READONLY:
        return MGMTAPI$UserRole.OBSOLETE_DOMAIN_ADMIN_READONLY;
      case FILESYSTEM_ADMIN_READONLY:
        return MGMTAPI$UserRole.FILESYSTEM_ADMIN_READONLY;
      case HARDWARE_OPERATOR:
        return MGMTAPI$UserRole.HARDWARE_OPERATOR;
      case UNPRIVILEGED_USER:
        return MGMTAPI$UserRole.UNPRIVILEGED_USER;
    }
    throw new IllegalStateException("Unknown user role: " + role);
  }
}

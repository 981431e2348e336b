package com.peldavik.common.access;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.Map;

public enum Role {
  // global fs scope
  SUPER_USER,
  FILESYSTEM_ADMIN,
  SUPER_USER_READONLY,
  FILESYSTEM_ADMIN_READONLY,
  HARDWARE_OPERATOR,

  // tenant scope
  TENANT_ADMIN,
  TENANT_MEMBER,
  UNPRIVILEGED_S3_USER,

  // role-less default user
  UNPRIVILEGED_USER;

  /** "role name" -> role enum */
  private static final Map<ByteString, Role> nameToRole = Maps.newHashMap();
  /** role enum -> "role name" */
  private static final Map<Role, ByteString> roleToName = Maps.newHashMap();

  static {
    for (Role r : Role.values()) {
      // Names are the UTF-8 bytes of the constant names, so roleByName needs the exact upper-case
      // name and returns null for anything else, such as "DOMAIN_ADMIN".
      ByteString name = ByteString.copyFromUtf8(r.name());

      nameToRole.put(name, r);
      roleToName.put(r, name);
    }
  }

  static Role roleByName(ByteString roleName) {
    return nameToRole.get(roleName);
  }

  /**
   * @return the name of a given role.
   */
  public ByteString getName() {
    return roleToName.get(this);
  }
}

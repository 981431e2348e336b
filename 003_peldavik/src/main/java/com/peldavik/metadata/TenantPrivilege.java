/*
 * Pairs a principal type with the principal's bytes, as a value compared by content.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;

/** A user or group that is privileged for a tenant. */
class TenantPrivilege {
  final PrincipalType type;
  final ByteString principal;

  TenantPrivilege(PrincipalType type, ByteString principal) {
    this.type = type;
    this.principal = principal;
  }

  @Override
  public boolean equals(Object other) {
    TenantPrivilege that = (TenantPrivilege) other;
    // Equality needs the same type constant and equal bytes; the XOR hash below combines both, so
    // equal privileges always hash alike.
    return type == that.type && principal.equals(that.principal);
  }

  @Override
  public int hashCode() {
    return type.hashCode() ^ principal.hashCode();
  }
}

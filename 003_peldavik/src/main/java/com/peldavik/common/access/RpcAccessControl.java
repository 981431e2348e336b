/*
 * Checks inbound management RPCs and resolves each one into an AccessContext. The static factories
 * build RpcCall2 sessions whose service identity comes from
 * ClientIdentity.createForServiceForTesting and whose credentials carry a role name, either fixed
 * per factory or supplied by the caller. resolveAccessScope rejects calls that are not from a
 * service or carry unusable credentials, then, when a ConfigurationLookup has been set, adds the
 * user's tenant ids and an ordered group list. hasManagementAccess and requireManagementAccess
 * apply the same three checks, one returning a boolean and the other throwing.
 */
package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcCall2;
import com.peldavik.util.ByteStringUtil;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Performs permissions checks of inbound RPC management requests. */
public class RpcAccessControl {
  /**
   * Volatile so that a lookup set through the setter on one thread becomes visible to threads
   * resolving calls; while it is null, scopes carry credentials only.
   */
  private volatile ConfigurationLookup userConfigLookup;

  public static RpcCall2 superUserSession() {
    return sessionForRole(Role.SUPER_USER);
  }


  // Read-only variant of the super user session.
  public static RpcCall2 superUserReadonlySession() {
    return sessionForRole(Role.SUPER_USER_READONLY);
  }

  public static RpcCall2 sessionForCredentials(RPC$UserCredentials creds) {
    // Enforced only when the JVM runs with assertions enabled; otherwise credentials without a
    // role pass straight through.
    assert creds.hasRole() : "Use ClientAccessControl.createRpc..";
    ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
    return new RpcCall2(clientIdentity, creds);
  }

  public static RpcCall2 s3UserSession(String tenantUuid) {
    ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
    return new RpcCall2(clientIdentity,
                        RPC$UserCredentials
                            .newBuilder()
                            .setUsername("somes3user")
                            .setTenantDomain(tenantUuid).setRole(Role.UNPRIVILEGED_S3_USER.name().toString())
                            .build());
  }

  public static RpcCall2 defaultUnprivilegedSession() {
    return unprivilegedSession("LocalRpcUnpriv");
  }

  public static RpcCall2 unprivilegedSession(String username) {
    ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
    return new RpcCall2(
        clientIdentity,
        RPC$UserCredentials
            .newBuilder()
            .setUsername(username)
            .setRole(Role.UNPRIVILEGED_USER.name().toString())
            .build());
  }

  public static RpcCall2 tenantUnprivilegedSession(String username, String tenantUuid) {
    ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
    return new RpcCall2(
        clientIdentity,
        RPC$UserCredentials
            .newBuilder()
            .setUsername(username)
            .setTenantDomain(tenantUuid)
            .setRole(Role.UNPRIVILEGED_USER.name().toString())
            .build());
  }

  /**
   * The username is derived from the role, for example SUPER_USER gives "LocalRpcSUPER_USER";
   * toString is not overridden in Role, so the role text equals the constant name.
   */
  public static RpcCall2 sessionForRole(Role role) {
    ClientIdentity clientIdentity = ClientIdentity.createForServiceForTesting();
    return new RpcCall2(
        clientIdentity,
        RPC$UserCredentials
            .newBuilder()
            .setUsername("LocalRpc" + role.toString())
            .setRole(role.toString())
        .build());
  }

  public void setUserConfigLookup(ConfigurationLookup userConfigLookup) {
    this.userConfigLookup = userConfigLookup;
  }

  // Other names callers use for the members here.
  public void setUserConfigurationStream(ConfigurationLookup lookup) { setUserConfigLookup(lookup); }
  public void setUserStore(ConfigurationLookup lookup) { setUserConfigLookup(lookup); }
  /**
   * These aliases all delegate to resolveAccessScope and so throw the same undeclared
   * AccessDeniedException.
   */
  public AccessContext getAccessContext(RpcCall call) { return resolveAccessScope(call); }
  public AccessContext resolveAccessContext(RpcCall call) { return resolveAccessScope(call); }
  public AccessContext forCall(RpcCall call) { return resolveAccessScope(call); }
  public boolean isAuthenticatedUser(RpcCall call) { return hasManagementAccess(call); }

  /**
   * The null test must come before reading the role bytes, or a call without credentials would
   * raise NullPointerException instead of returning false.
   */
  public boolean hasManagementAccess(RpcCall req) {
    if (!req.getClientIdentity().isService()) {
      return false;
    }
    if (req.getDelegationCredentials() == null) {
      return false;
    }
    if (ByteStringUtil.isEmpty(req.getDelegationCredentials().getRoleBytes())) {
      return false;
    }
    return true;
  }

  /**
   * Applies the same three checks, in the same order, as hasManagementAccess; it returns normally
   * when all pass, and each failure throws with its own message.
   */
  public void requireManagementAccess(RpcCall rpcRequest) throws AccessDeniedException {
    ClientIdentity clientIdentity = rpcRequest.getClientIdentity();
    if (!clientIdentity.isService()) {
      throw new AccessDeniedException("RPC access control: delegation source not a service: " + clientIdentity);
    }
    if (rpcRequest.getDelegationCredentials() == null) {
      throw new AccessDeniedException("RPC access control: no delegation credentials: " + clientIdentity);
    }
    if (ByteStringUtil.isEmpty(rpcRequest.getDelegationCredentials().getRoleBytes())) {
      throw new AccessDeniedException(
          "RPC access control: no management role: " + rpcRequest.getDelegationCredentials());
    }
  }

  /**
   * Lets the checked AccessDeniedException escape without a throws clause, so callers are not made
   * to catch it.
   */
  @SneakyThrows
  public AccessContext resolveAccessScope(RpcCall request) {
    assert request.getClientIdentity().getServiceType()
        != ClientIdentity.ServiceType.NOT_YET_AUTHENTICATED;
    if (!request.getClientIdentity().isService()) {
      throw new AccessDeniedException("RPC access control: management access is only available via the API");
    }

    if (request.getDelegationCredentials() == null) {
      throw new AccessDeniedException(
          "RPC access control: no management user credentials in RPC");
    }
    // Only a blank access key id is accepted here.
    if (request.getDelegationCredentials() != null &&
        !request.getDelegationCredentials().getAccessKeyId().isEmpty()) {
      throw new AccessDeniedException(
          "RPC access control: No support for management access keys yet");
    }
    if (request.getDelegationCredentials() != null &&
        request.getDelegationCredentials().getRole().equals("DOMAIN_ADMIN")) {
      // DOMAIN_ADMIN is an obsolete role name.
      throw new AccessDeniedException(
          "RPC access control: obsolete DOMAIN_ADMIN role");
    }

    // Built before any lookup, so a call with no username, no lookup or an unknown user still gets
    // a scope holding just its credentials and identity.
    AccessContext scope = new AccessContext(request.getDelegationCredentials(),
        request.getClientIdentity());

    if (userConfigLookup != null
        && request.getDelegationCredentials().hasUsername()) {
      USERDATAMODEL$UserConfiguration user =
          userConfigLookup.findConfiguration(request.getDelegationCredentials().getUsernameBytes());
      if (user != null) {
        // The setters are called only for non-empty lists, which leaves the AccessContext defaults
        // in place for users with no tenants.
        if (user.getAdminOfTenantIdCount() > 0) {
          scope.setAdminTenantIds(user.getAdminOfTenantIdList().asByteStringList());
        }
        if (user.getMemberOfTenantIdCount() > 0) {
          scope.setMemberTenantIds(user.getMemberOfTenantIdList().asByteStringList());
        }

        List<ByteString> roles = Collections.emptyList();
        if (user.getGroupCount() > 0) {
          // Example: groups [a, b, c] with primary b becomes [b, a, c]. If the primary is not in
          // the list, remove does nothing and the list grows, so [a, c] with primary x gives [x,
          // a, c]; only the first copy of a duplicated primary is removed.
          if (user.getPrimaryGroupBytes().isEmpty()
          || user.getGroupBytes(0).equals(user.getPrimaryGroupBytes())) {
            roles = user.getGroupList().asByteStringList();
          } else {
            // Copy, as the list in a protocol buffer is immutable.
            roles = new ArrayList<>(user.getGroupList().asByteStringList());
            // Move the primary group to the first entry.
            roles.remove(user.getPrimaryGroupBytes());
            roles.add(0, user.getPrimaryGroupBytes());
          }
        } else {
          // Without a group list, fall back to the primary group alone.
          if (!user.getPrimaryGroupBytes().isEmpty()) {
            // A user with neither groups nor a primary group keeps the empty list, so setGroups is
            // skipped below.
            roles = Collections.singletonList(user.getPrimaryGroupBytes());
          }
        }

        if (!roles.isEmpty()) {
          scope.setGroups(roles);
        }
      }
    }
    return scope;
  }
}

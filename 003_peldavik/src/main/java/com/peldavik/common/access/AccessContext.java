package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.RPC$UserCredentials;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The management user behind an RPC (see RpcAccessControl.resolveAccessScope) and what it may do:
 * the role of its credentials gives global permissions, the tenants it administers or is a member
 * of give permissions within those tenants, and an S3 user has its rights in its own tenant.
 */
public class AccessContext implements ActingPrincipal {

    private final RPC$UserCredentials credentials;
    private final ClientIdentity clientIdentity;
    private List<ByteString> adminTenantIds = Collections.emptyList();
    private List<ByteString> memberTenantIds = Collections.emptyList();
    private List<ByteString> groups = Collections.emptyList();

    public AccessContext(RPC$UserCredentials credentials, ClientIdentity clientIdentity) {
        this.credentials = credentials;
        this.clientIdentity = clientIdentity;
    }

    public void setAdminTenantIds(List<ByteString> tenantIds) {
        this.adminTenantIds = tenantIds;
    }

    public void setMemberTenantIds(List<ByteString> tenantIds) {
        this.memberTenantIds = tenantIds;
    }

    /** The user's groups, primary group first. */
    public void setGroups(List<ByteString> groups) {
        this.groups = groups;
    }

    public boolean hasRole() {
        return credentials.hasRole();
    }

    /** The role of the credentials; UNPRIVILEGED_USER for an unknown or missing role. */
    public Role getRole() {
        Role role = Role.roleByName(credentials.getRoleBytes());
        return role == null ? Role.UNPRIVILEGED_USER : role;
    }

    public RPC$UserCredentials getDelegationCredentials() {
        return credentials;
    }

    public ClientIdentity getClientIdentity() {
        return clientIdentity;
    }

    public String getUserName() {
        return credentials.getUsername();
    }

    public ByteString getUserNameBytes() {
        return credentials.getUsernameBytes();
    }

    @Override
    public ByteString getShortPrincipalName() {
        return credentials.getUsernameBytes();
    }

    /** The tenant of the credentials (S3 users); empty for others. */
    public ByteString getTenantBytes() {
        return credentials.getTenantDomainBytes();
    }

    public String getTenantId() {
        return credentials.getTenantDomain();
    }

    public List<ByteString> getAdminTenantIds() {
        return adminTenantIds;
    }

    public List<ByteString> getMemberTenantIds() {
        return memberTenantIds;
    }

    public List<ByteString> getGroups() {
        return groups;
    }

    /** Whether the role grants the permission globally. */
    public boolean hasPermission(Permission permission) {
        return RolePermissions.isAllowed(getRole(), permission);
    }

    /** Whether the user holds the permission globally or within the given tenant (may be null). */
    public boolean isAuthorized(Permission permission, ByteString tenantId) {
        Role role = getRole();
        if (RolePermissions.isAllowed(role, permission)) {
            return true;
        }
        if (tenantId == null) {
            return false;
        }
        if (role == Role.UNPRIVILEGED_S3_USER) {
            return tenantId.equals(credentials.getTenantDomainBytes())
                    && RolePermissions.isAllowedInTenant(role, permission);
        }
        return (adminTenantIds.contains(tenantId) && RolePermissions.isAllowedInTenant(Role.TENANT_ADMIN, permission))
                || (memberTenantIds.contains(tenantId)
                && RolePermissions.isAllowedInTenant(Role.TENANT_MEMBER, permission));
    }
    /** Throws AccessDeniedException unless the role grants the permission globally. */
    @SneakyThrows
    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new AccessDeniedException("Access denied: " + describe() + " lacks permission " + permission);
        }
    }

    /** Throws AccessDeniedException unless the permission is held globally or in the tenant. */
    @SneakyThrows
    public void requirePermission(Permission permission, ByteString tenantId) {
        if (!isAuthorized(permission, tenantId)) {
            throw new AccessDeniedException("Access denied: " + describe() + " lacks permission " + permission
                    + (tenantId == null ? "" : " in tenant " + tenantId.toStringUtf8()));
        }
    }

    public void authorize(Permission permission, ByteString tenantId) {
        requirePermission(permission, tenantId);
    }

    /** True if the user has tenants: S3 users, and users that administer or belong to tenants. */
    public boolean isTenantScoped() {
        return !adminTenantIds.isEmpty() || !memberTenantIds.isEmpty() || !credentials.getTenantDomain().isEmpty();
    }

    /** The tenant of the credentials, else the first administered, else the first member tenant. */
    public ByteString getDefaultTenantIdBytes() {
        if (!credentials.getTenantDomain().isEmpty()) {
            return credentials.getTenantDomainBytes();
        }
        if (!adminTenantIds.isEmpty()) {
            return adminTenantIds.get(0);
        }
        return memberTenantIds.isEmpty() ? ByteString.EMPTY : memberTenantIds.get(0);
    }

    /** The user's role name, as a list. */
    public List<ByteString> getRoles() {
        return Collections.singletonList(getRole().getName());
    }

    // Other names callers use for the checks above: a missing tenant means the global check.
    public boolean hasPermission(Permission p, ByteString tenantId) { return isAuthorized(p, tenantId); }
    public boolean isPermitted(Permission p) { return hasPermission(p); }
    public boolean isPermittedOn(Permission p, ByteString tenantId) { return isAuthorized(p, tenantId); }
    public boolean allows(Permission p, ByteString tenantId) { return isAuthorized(p, tenantId); }
    public void checkPermission(Permission p, ByteString tenantId) { requirePermission(p, tenantId); }
    public void checkPermissionOn(Permission p, ByteString tenantId) { requirePermission(p, tenantId); }
    public void checkTenantPermission(Permission p, ByteString tenantId) { requirePermission(p, tenantId); }
    public void requirePermission(Permission p) { checkPermission(p); }
    public void require(Permission p) { checkPermission(p); }
    public void require(Permission p, ByteString tenantId) { requirePermission(p, tenantId); }
    public void requireFor(Permission p, ByteString tenantId) { requirePermission(p, tenantId); }
    public void authorize(Permission p) { checkPermission(p); }
    public boolean isValid() { return isTenantScoped(); }
    public ByteString getTenantIdBytes() { return getDefaultTenantIdBytes(); }
    public List<ByteString> getTenantAdminIds() { return adminTenantIds; }
    public List<ByteString> getTenantMemberIds() { return memberTenantIds; }
    public List<ByteString> getGroupNames() { return groups; }

    private String describe() {
        return "user " + credentials.getUsername() + " (" + getRole() + ")";
    }

    @Override
    public String toString() {
        return "AccessContext(" + describe() + ", admin of " + adminTenantIds.size() + ", member of "
                + memberTenantIds.size() + " tenants)";
    }
}

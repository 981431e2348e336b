/*
 * Fluent builder for LdapUser, whose constructor reads these package-private fields. Scalar
 * setters overwrite the earlier value. The add and addAll methods append to lists that are created
 * lazily, so a list that never received a call stays null. Each addAll ignores a null argument and
 * keeps what was already added, while an empty collection still creates an empty list.
 */
package com.peldavik.authorization;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Builder for {@link LdapUser}.
 *
 */
public class LdapUser$Builder {
    String userName;
    String userIdentifier;
    String userDn;
    String mail;
    String defaultGroupId;
    String userRole;
    /**
     * These lists are raw and null until their first add, and LdapUser keeps them as they are.
     */
    List customDefaultGroupIds;
    List memberOfGroups;
    List legacyTenantIds;
    List adminTenantIds;
    List memberTenantIds;
    String accessKeyId;
    String accessKeySecret;
    String accessKeyExpiration;

    public LdapUser$Builder userName(String userName) {
        this.userName = userName;
        return this;
    }

    public LdapUser$Builder userIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
        return this;
    }

    public LdapUser$Builder userDn(String userDn) {
        this.userDn = userDn;
        return this;
    }

    public LdapUser$Builder mail(String userMail) {
        this.mail = userMail;
        return this;
    }

    public LdapUser$Builder defaultGroupId(String defaultGroupId) {
        this.defaultGroupId = defaultGroupId;
        return this;
    }

    /**
     * Duplicates are kept, and this method shares one list with addAllCustomDefaultGroupIds. For
     * example, adding "a" and then addAll(["a","b"]) yields [a, a, b].
     */
    public LdapUser$Builder addCustomDefaultGroupId(String customDefaultGroupId) {
        if (customDefaultGroupIds == null) {
            customDefaultGroupIds = Lists.newArrayList();
        }
        customDefaultGroupIds.add(customDefaultGroupId);
        return this;
    }

    public LdapUser$Builder addAllCustomDefaultGroupIds(Collection customDefaultGroupIds) {
        // The parameter shadows the field, so this check looks at the argument and the code below
        // uses this. to reach the field.
        if (customDefaultGroupIds == null) {
            return this;
        }
        if (this.customDefaultGroupIds == null) {
            this.customDefaultGroupIds = Lists.newArrayList();
        }
        this.customDefaultGroupIds.addAll(customDefaultGroupIds);
        return this;
    }

    public LdapUser$Builder addMemberOfGroup(String memberOfGroup) {
        if (memberOfGroups == null) {
            memberOfGroups = Lists.newArrayList();
        }
        memberOfGroups.add(memberOfGroup);
        return this;
    }

    public LdapUser$Builder userRole(String userRole) {
        this.userRole = userRole;
        return this;
    }

    /**
     * The tenant id lists can only be filled in bulk. Repeated calls append, so two calls with
     * [t1] give [t1, t1].
     */
    public LdapUser$Builder addAllLegacyTenantIds(Collection legacyTenantIds) {
        if (legacyTenantIds == null) {
            return this;
        }
        if (this.legacyTenantIds == null) {
            this.legacyTenantIds = Lists.newArrayList();
        }
        this.legacyTenantIds.addAll(legacyTenantIds);
        return this;
    }

    public LdapUser$Builder addAllAdminTenantIds(Collection adminTenantIds) {
        if (adminTenantIds == null) {
            return this;
        }
        if (this.adminTenantIds == null) {
            this.adminTenantIds = Lists.newArrayList();
        }
        this.adminTenantIds.addAll(adminTenantIds);
        return this;
    }

    public LdapUser$Builder addAllMemberTenantIds(Collection memberTenantIds) {
        if (memberTenantIds == null) {
            return this;
        }
        if (this.memberTenantIds == null) {
            this.memberTenantIds = Lists.newArrayList();
        }
        this.memberTenantIds.addAll(memberTenantIds);
        return this;
    }

    public LdapUser$Builder accessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public LdapUser$Builder accessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
        return this;
    }

    public LdapUser$Builder accessKeyExpiration(String accessKeyExpiration) {
        this.accessKeyExpiration = accessKeyExpiration;
        return this;
    }

    /**
     * The built user receives these same list objects, so adds made on this builder after build
     * are visible through that user.
     */
    public LdapUser build() {
        return new LdapUser(this);
    }
}

/*
 * Holds a user's attributes as set by LdapUser$Builder. Getters return the stored values directly,
 * and any field or list the builder never set comes back as null. The only mutation is
 * mergeNullOrEmptyFields, which fills gaps in this user from another one.
 */
package com.peldavik.authorization;

import com.google.common.base.Strings;

import java.util.List;

/**
 * Representation of LDAP users that consists of their username, their DN, their mail address,
 * their default group, their membership in LDAP groups and their Peldavik role.
 *
 */
public class LdapUser {
    private String userName;
    private String userIdentifier;
    private String userDn;
    private String mail;
    private String defaultGroupId;
    private String userRole;
    private List customDefaultGroupIds;
    private List memberOfGroups;
    private List legacyTenantIds;
    private List adminTenantIds;
    private List memberTenantIds;
    private String accessKeyId;
    private String accessKeySecret;
    private String accessKeyExpiration;

    /**
     * Lists are taken by reference, so this user shares list instances with the builder.
     */
    public LdapUser(LdapUser$Builder builder) {
        this.userName = builder.userName;
        this.userIdentifier = builder.userIdentifier;
        this.userDn = builder.userDn;
        this.mail = builder.mail;
        this.defaultGroupId = builder.defaultGroupId;
        this.customDefaultGroupIds = builder.customDefaultGroupIds;
        this.memberOfGroups = builder.memberOfGroups;
        this.userRole = builder.userRole;
        this.legacyTenantIds = builder.legacyTenantIds;
        this.adminTenantIds = builder.adminTenantIds;
        this.memberTenantIds = builder.memberTenantIds;
        this.accessKeyId = builder.accessKeyId;
        this.accessKeySecret = builder.accessKeySecret;
        this.accessKeyExpiration = builder.accessKeyExpiration;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getUserDn() {
        return userDn;
    }

    public String getMail() {
        return mail;
    }

    public String getDefaultGroupId() {
        return defaultGroupId;
    }

    /**
     * The raw list is returned as List<String>. Elements are not checked, because the builder's
     * addAll methods accept raw collections.
     */
    public List<String> getCustomDefaultGroupIds() {
        return customDefaultGroupIds;
    }

    public List<String> getMemberOfGroups() {
        return memberOfGroups;
    }

    public String getUserRole() {
        return userRole;
    }

    public List<String> getLegacyTenantIds() {
        return legacyTenantIds;
    }

    public List<String> getMemberTenantIds() {
        return memberTenantIds;
    }

    public List<String> getAdminTenantIds() {
        return adminTenantIds;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getAccessKeyExpiration() {
        return accessKeyExpiration;
    }

    /**
     * For each field, the other user's value is used only when this one is null or empty;
     * otherwise this value is kept whole, and lists are not merged element by element. Example:
     * this has mail "" and groups [g1], and the other has mail "m" and groups [g2, g3]; the result
     * is mail "m" and groups [g1]. An adopted value may itself be null or empty. A null argument
     * throws only once some field needs filling.
     */
    public void mergeNullOrEmptyFields(LdapUser otherOfficialUser) {
        this.userName = Strings.isNullOrEmpty(userName) ? otherOfficialUser.getUserName() : userName;
        this.userIdentifier = Strings.isNullOrEmpty(userIdentifier) ? otherOfficialUser.getUserIdentifier() : userIdentifier;
        this.userDn = Strings.isNullOrEmpty(userDn) ? otherOfficialUser.getUserDn() : userDn;
        this.userRole = Strings.isNullOrEmpty(userRole) ? otherOfficialUser.getUserRole() : userRole;
        this.mail = Strings.isNullOrEmpty(mail) ? otherOfficialUser.getMail() : mail;
        this.defaultGroupId = Strings.isNullOrEmpty(defaultGroupId) ? otherOfficialUser.getDefaultGroupId() : defaultGroupId;
        this.accessKeyId = Strings.isNullOrEmpty(accessKeyId) ? otherOfficialUser.getAccessKeyId() : accessKeyId;
        this.accessKeySecret = Strings.isNullOrEmpty(accessKeySecret) ? otherOfficialUser.getAccessKeySecret() : accessKeySecret;
        this.accessKeyExpiration = Strings.isNullOrEmpty(accessKeyExpiration) ? otherOfficialUser.getAccessKeyExpiration(): accessKeyExpiration;
        // A list taken from the other user is the same object, so later changes to it show in both
        // users.
        this.customDefaultGroupIds = (customDefaultGroupIds == null || customDefaultGroupIds.isEmpty()) ? otherOfficialUser.getCustomDefaultGroupIds() : customDefaultGroupIds;
        this.memberOfGroups = (memberOfGroups == null || memberOfGroups.isEmpty()) ? otherOfficialUser.getMemberOfGroups() : memberOfGroups;
        this.legacyTenantIds = (legacyTenantIds == null || legacyTenantIds.isEmpty()) ? otherOfficialUser.getLegacyTenantIds() : legacyTenantIds;
        this.adminTenantIds = (adminTenantIds == null || adminTenantIds.isEmpty()) ? otherOfficialUser.getAdminTenantIds() : adminTenantIds;
        this.memberTenantIds = (memberTenantIds == null || memberTenantIds.isEmpty()) ? otherOfficialUser.getMemberTenantIds() : memberTenantIds;
    }
}

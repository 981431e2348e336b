package com.peldavik.authorization;

/** The meaning of an LDAP attribute an LDAP search returns; mapped to attribute names per server. */
public enum LdapSearchParameters$AttributeKey {
    USER_RDN,
    UID,
    COMMON_NAME,
    MAIL,
    MEMBER,
    DEFAULT_GROUP_ID,
    CUSTOM_DEFAULT_GROUP_ID,
    ACCESS_KEY_ID,
    ACCESS_KEY_SECRET,
    ACCESS_KEY_EXPIRATION,
    PELDAVIK_USER_ROLE,
    PELDAVIK_ADMIN_TENANT_ID,
    PELDAVIK_MEMBER_TENANT_ID,
    PELDAVIK_LEGACY_TENANT_ID
}

package com.peldavik.authorization;

/** How the connection to an LDAP server is protected. */
public enum LdapClient$Encryption {
    /** Plain LDAP. */
    NONE,
    /** LDAP over SSL/TLS from the start (ldaps). */
    SSL,
    /** Plain LDAP upgraded with the StartTLS extended operation. */
    START_TLS
}

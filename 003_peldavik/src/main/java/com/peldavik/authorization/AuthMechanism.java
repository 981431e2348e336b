package com.peldavik.authorization;

/** How LdapClient binds to the LDAP server. */
enum AuthMechanism {
    /** Anonymous bind. */
    NONE,
    /** User DN and password. */
    SIMPLE,
    /** The client certificate of the TLS connection (SASL EXTERNAL). */
    EXTERNAL
}

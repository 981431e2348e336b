/*
 * Distinguishes an LDAP search for users from one for groups.
 */
package com.peldavik.registry.auth;

enum LdapSearchType {
    USER_SEARCH,
    GROUP_SEARCH
}

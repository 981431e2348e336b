/*
 * Authenticates users against a Keystone identity service through a KeystoneClient and turns
 * Keystone role names into user roles. An auth id of the form user@domain supplies the domain;
 * otherwise the request's domain is used, or "Default" when that is empty. authenticate resolves
 * the domain and user ids, verifies the password, then calls getRoles, which keeps only names with
 * the PELDAVIK_ prefix that name a known role. The resulting user carries one role and has the
 * domain id as its only tenant.
 */
package com.peldavik.registry.auth;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERMGMT$AuthenticateRequest;
import com.peldavik.proto.USERMGMT$UserDatabase;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.SneakyThrows;

public class KeystoneAuthenticator implements DirectoryProvider {
    static final String DOMAIN_SEPARATOR = "@";
    static final String DEFAULT_DOMAIN = "Default";
    static final String ROLE_PREFIX = "PELDAVIK_";

    /**
     * Every lookup goes through this client, and its configuration text is what getConfiguration
     * reports under the [KEYSTONE] header.
     */
    private KeystoneClient client;

    KeystoneAuthenticator(KeystoneClient client) {
        this.client = client;
    }

    @Override
    public String getConfiguration() {
        final StringBuilder stringBuilder = new StringBuilder("[KEYSTONE]\n");
        stringBuilder.append(client.getConfiguration());
        return stringBuilder.toString();
    }

    @SneakyThrows
    public Collection getRoles(String user, String domain) {
        try {
            if (Strings.isNullOrEmpty(domain)) {
                domain = DEFAULT_DOMAIN;
            }
            String domainId = client.resolveDomainId(domain);
            String userId = client.resolveUserId(user, domainId);
            Collection<USERDATAMODEL$UserRole> roles;
            if (client.hasScopeProject()) {
                // toRoleSet returns a fresh mutable HashSet, so domain roles can be added to it
                // and a role found in both lookups appears once.
                roles = toRoleSet(client.getUserRoleNames(userId));
                for (USERDATAMODEL$UserRole role : (Set<USERDATAMODEL$UserRole>) toRoleSet(client.getDomainRoleNames(userId, domainId))) {
                    // skip the super user role among the domain roles
                    if (role == USERDATAMODEL$UserRole.SUPER_USER) {
                        continue;
                    }
                    roles.add(role);
                }
            } else {
                roles = toRoleSet(client.getDomainRoleNames(userId, domainId));
            }
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Retrieved Examplecorp roles for user %s@%s: %s", user, domain, roles);
            return roles;
        } catch (IOException e) {
            throw new AccessDeniedException("Failed to get roles. Error: " + e);
        }
    }

    /**
     * Example: "PELDAVIK_SUPER_USER" becomes SUPER_USER; "SUPER_USER" without the prefix is
     * skipped; "PELDAVIK_FOO" is dropped unless FOO is a constant. The result is a HashSet, so its
     * iteration order is not the order of the input names.
     */
    private static Set<USERDATAMODEL$UserRole> toRoleSet(Collection<String> roles) {
        Set<USERDATAMODEL$UserRole> peldavikRoles = Sets.newHashSet();
        for (String role : roles) {
            if (role.startsWith(ROLE_PREFIX))
            {
                USERDATAMODEL$UserRole peldavikRole;
                try {
                    peldavikRole = USERDATAMODEL$UserRole.valueOf(
                            role.substring(ROLE_PREFIX.length()));
                } catch (IllegalArgumentException e) {
                    peldavikRole = null;
                }
                if (peldavikRole != null) {
                    peldavikRoles.add(peldavikRole);
                }
            }
        }
        return peldavikRoles;
    }

    @Override
    @SneakyThrows
    public AuthenticatedUser authenticate(USERMGMT$AuthenticateRequest authReq) {
        String username;
        String domain;
        // "alice@corp" gives user alice and domain corp. "a@b@c" splits into three parts, and
        // "alice@" splits into one part because split drops trailing empty strings; both are
        // rejected with the generic credentials message.
        if (authReq.getAuthId().contains(DOMAIN_SEPARATOR)) {
            String[] parts = authReq.getAuthId().split(DOMAIN_SEPARATOR);
            if (parts.length != 2) {
                throw new AccessDeniedException("Username or password invalid");
            }
            username = parts[0];
            domain = parts[1];
        } else {
            // no separator, use configured or default domain
            username = authReq.getAuthId();
            domain = authReq.getDomain();
        }

        try {
            if (Strings.isNullOrEmpty(domain)) {
                domain = DEFAULT_DOMAIN;
            }
            String domainId = client.resolveDomainId(domain);

            // validate password
            String userId = client.resolveUserId(username, domainId);
            client.verifyPassword(userId, authReq.getAuthSecret());
            // getRoles resolves the domain and user ids again from the names rather than reusing
            // the ids above.
            Collection<USERDATAMODEL$UserRole> roles = getRoles(username, domain);
            if (roles.isEmpty()) {
                throw new AccessDeniedException("User '" + username + "' of domain '" + domain
                        + "' has no " + ROLE_PREFIX + " role");
            }
            // Because roles is a HashSet, the role kept here depends on hash iteration order, not
            // on the order Keystone returned.
            USERDATAMODEL$UserRole role = roles.iterator().next();
            if (roles.size() > 1) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "User %s/%s from Keystone has more than one role, considering only the first one",
                        domain, username);
            }
            // The resolved domain id becomes the single tenant, and the group list is empty.
            return new AuthenticatedUser(userId, Collections.singletonList(domainId),
                    Collections.emptyList(), role,
                    USERMGMT$UserDatabase.KEYSTONE);
        } catch (IOException e) {
            throw new AccessDeniedException(e.getMessage());
        }
    }

    /**
     * Name and directory id are both KEYSTONE, the key under which UserAuthenticator stores this
     * provider and the qualifier findDirectory matches.
     */
    @Override
    public String getName() {
        return UserAuthenticator.KEYSTONE_DIRECTORY_NAME;
    }

    @Override
    public String getDirectoryId() {
        return UserAuthenticator.KEYSTONE_DIRECTORY_NAME;
    }
}

/*
 * Ranks user roles by privilege and picks the most privileged role in a collection. A lower number
 * in rolePriorities means more privilege, with SUPER_USER at 0 and UNPRIVILEGED_USER at 7.
 */
package com.peldavik.registry.service;

import com.google.common.collect.ImmutableMap;
import com.peldavik.proto.USERDATAMODEL$UserRole;

import java.util.Collection;
import java.util.Map;

public class UserRoles {
    private UserRoles() {
    }

    /**
     * An immutable map with eight roles. Any role compared in mostPrivilegedRole must appear here,
     * because unboxing a missing entry throws NullPointerException.
     */
    public final static Map<USERDATAMODEL$UserRole, Integer> rolePriorities =
            new ImmutableMap.Builder<USERDATAMODEL$UserRole, Integer>()
                    .put(USERDATAMODEL$UserRole.SUPER_USER, 0)
                    .put(USERDATAMODEL$UserRole.SUPER_USER_READONLY, 1)
                    .put(USERDATAMODEL$UserRole.FILESYSTEM_ADMIN, 2)
                    .put(USERDATAMODEL$UserRole.FILESYSTEM_ADMIN_READONLY, 3)
                    .put(USERDATAMODEL$UserRole.OBSOLETE_DOMAIN_ADMIN, 4)
                    .put(USERDATAMODEL$UserRole.OBSOLETE_DOMAIN_ADMIN_READONLY, 5)
                    .put(USERDATAMODEL$UserRole.HARDWARE_OPERATOR, 6)
                    .put(USERDATAMODEL$UserRole.UNPRIVILEGED_USER, 7).build();

    /**
     * Returns null for a null or empty collection. Otherwise it keeps the role with the smallest
     * priority number. For example, FILESYSTEM_ADMIN (2) and SUPER_USER_READONLY (1) yield
     * SUPER_USER_READONLY. The first role is taken without a lookup, so a one-element collection
     * needs no map entry.
     */
    public final static USERDATAMODEL$UserRole mostPrivilegedRole(
            Collection<USERDATAMODEL$UserRole> roles) {
        if (roles == null) {
            return null;
        }

        USERDATAMODEL$UserRole mostPrivilegedRole = null;
        for (USERDATAMODEL$UserRole role : roles) {
            if (mostPrivilegedRole == null) {
                mostPrivilegedRole = role;
            } else {
                // Despite their names, prioritySoFar holds the candidate's priority and priority
                // holds the current best's. On a tie the earlier role is kept.
                int prioritySoFar = rolePriorities.get(role);
                int priority = rolePriorities.get(mostPrivilegedRole);

                if (prioritySoFar < priority) {
                    mostPrivilegedRole = role;
                }
            }
        }

        return mostPrivilegedRole;
    }
}

/*
 * Maps each canned ACL name to the grantees it gives for each of the five permissions, where null
 * means no grantee for that permission. getGrants copies the stored set and swaps the
 * REQUESTING_USER placeholder for an ID grantee of the given user. getAllGrants does the same for
 * every permission. fromString finds a constant by name, ignoring case.
 */
package com.peldavik.s3.auth;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.peldavik.s3.request2.Permission;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Canned ACL constants and the grantees they assign per permission.
 */
public enum CannedAcl {

    /**
     * Arguments after the name are full control, read, write, read ACP and write ACP, in that
     * order; PRIVATE gives full control only to the requesting user.
     */
    PRIVATE("private", ImmutableSet.of(PredefinedGrantees.REQUESTING_USER), null, null, null, null),

    PUBLIC_READ("public-read", null, ImmutableSet.of(PredefinedGrantees.ALL_USERS), null, null, null),

    PUBLIC_READ_WRITE("public-read-write", null, ImmutableSet.of(PredefinedGrantees.ALL_USERS), ImmutableSet.of(PredefinedGrantees.ALL_USERS), null, null),

    AUTHENTICATED_READ("authenticated-read", null, ImmutableSet.of(PredefinedGrantees.AUTHENTICATED_USERS), null, null, null),

    /**
     * Both bucket-owner ACLs store null for every permission, so getGrants returns null for them
     * whatever is asked.
     */
    BUCKET_OWNER_READ("bucket-owner-read", null, null, null, null, null),

    BUCKET_OWNER_FULL_CONTROL("bucket-owner-full-control", null, null, null, null, null),

    LOG_DELIVERY_WRITE("log-delivery-write", null, null, ImmutableSet.of(PredefinedGrantees.LOG_DELIVERY), ImmutableSet.of(PredefinedGrantees.LOG_DELIVERY), null);

    private final String displayName;
    private final EnumMap grantsByPermission;

    private CannedAcl(String displayName, Set fullControl, Set read, Set write, Set readAcp, Set writeAcp) {
        this.displayName = displayName;
        this.grantsByPermission = Maps.newEnumMap(Permission.class);
        this.grantsByPermission.put(Permission.FULL_CONTROL, fullControl);
        this.grantsByPermission.put(Permission.READ, read);
        this.grantsByPermission.put(Permission.WRITE, write);
        this.grantsByPermission.put(Permission.READ_ACP, readAcp);
        this.grantsByPermission.put(Permission.WRITE_ACP, writeAcp);
    }

    /**
     * Returns all access permissions (permission -> sets of grants) for this canned ACL type.
     *
     * @param userId Grantees of type GranteeType.REQUESTING_USER are replaced by an ID grantee for the given ID.
     */
    public EnumMap getAllGrants(String userId) {
        final EnumMap grants = Maps.newEnumMap(Permission.class);

        for (Permission permission : Permission.values()) {
            grants.put(permission, getGrants(permission, userId));
        }

        return grants;
    }

    /**
     * Returns a new HashSet on each call, so callers can change it without altering the shared
     * constant. For PRIVATE and userId "u1", FULL_CONTROL gives {ID=u1}. The Grantee constructor
     * rejects an empty userId or one starting with the user or group prefix.
     */
    public Set getGrants(Permission permission, String userId) {
        if (grantsByPermission.get(permission) == null) {
            return null;
        } else {
            final Set grants = new HashSet(((Set)grantsByPermission.get(permission)).size());

            for (Grantee grantee : (Set<Grantee>) grantsByPermission.get(permission)) {
                if (grantee.getType() == GranteeType.REQUESTING_USER) {
                    grants.add(new Grantee(GranteeType.ID, userId));
                    continue;
                }

                grants.add(grantee);
            }
            return grants;
        }
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Returns null when nothing matches, including for null input, because equalsIgnoreCase(null)
     * is false.
     */
    public static CannedAcl fromString(String value) {
        for (CannedAcl s : values()) {
            if (s.displayName.equalsIgnoreCase(value)) {
                return s;
            }
        }
        return null;
    }
}

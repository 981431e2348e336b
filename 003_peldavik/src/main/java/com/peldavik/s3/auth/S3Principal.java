/*
 * Represents an S3 caller, named or anonymous, and turns it into RPC user credentials. The
 * no-argument constructor builds the anonymous principal, which has no access key. The full
 * constructor expects an access key and copies the groups. isAnonymous and getName both depend
 * only on the access key id. buildCredentials copies the group list, may move one requested group
 * to the front, and builds a credential message with the fixed unprivileged role and the tenant
 * domain.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$UserCredentials;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class S3Principal implements Principal
{
    private static final ByteString ROLE_BYTES =
            ByteString.copyFromUtf8("UNPRIVILEGED_S3_USER");
    /**
     * Fallback group list shared by the anonymous principal and by any principal created with an
     * empty group collection.
     */
    private static final List DEFAULT_GROUPS = Lists.newArrayList("nobody");

    private final String username;
    private final String accessKeyId;
    private final String tenantDomain;
    private final List groups;
    private final String email;

    public S3Principal()
    {
        username = "anonymous";
        tenantDomain = "ANONYMOUS";
        groups = DEFAULT_GROUPS;
        accessKeyId = null;
        email = null;
    }

    public S3Principal(final String username, final Collection groups,
                       final String accessKeyId, final String tenantDomain, final String email)
    {
        assert(!Strings.isNullOrEmpty(accessKeyId)) : "Anonymous users must not be personalized.";
        this.username = username;
        this.accessKeyId = accessKeyId;
        this.tenantDomain = tenantDomain;
        // A non-empty collection is copied, so later changes to the caller's collection do not
        // reach this principal.
        this.groups = groups.isEmpty() ? DEFAULT_GROUPS : Lists.newArrayList(groups);
        this.email = email;
    }

    @Override
    public String getName()
    {
        return accessKeyId;
    }

    public boolean isAnonymous()
    {
        return Strings.isNullOrEmpty(accessKeyId);
    }

    public RPC$UserCredentials getUserCredentials()
    {
        return buildCredentials(null);
    }

    public RPC$UserCredentials buildCredentials(final String group)
    {
        // Working on a copy keeps the principal's own group order unchanged when a preferred group
        // is moved to the front.
        final List credGroups = Lists.newArrayList(groups);
        moveToFront(group, credGroups);
        return RPC$UserCredentials.newBuilder()
                .setUsername(username)
                .addAllGroups(credGroups)
                .setRoleBytes(ROLE_BYTES)
                .setTenantDomain(tenantDomain)
                .build();
    }

    public String getTenantDomain()
    {
        return tenantDomain;
    }

    public String getUserName()
    {
        return username;
    }

    public Collection getGroups()
    {
        return groups;
    }

    public String getEmail()
    {
        return email;
    }

    /** The S3 canonical user id: the tenant (account) the user belongs to. */
    public String getCanonicalId()
    {
        return tenantDomain;
    }

    public String getAccessKeyId()
    {
        return accessKeyId;
    }

    @Override
    public String toString()
    {
        // Named users print as username#accessKeyId/tenant, with (email) appended only when an
        // email is present.
        return isAnonymous() ? "anonymous" : username + '#' + accessKeyId + '/'
                + tenantDomain + (Strings.isNullOrEmpty(email) ? "" : ('(' + email + ')'));
    }

    /**
     * Swaps the named group into position 0 only if it sits at a later index. A null or empty
     * group, a list of fewer than two entries, a missing group (index -1) or one already first
     * leaves the list as it is. Example: [a, b, c] with group c becomes [c, b, a].
     */
    private static void moveToFront(final String group, final List list)
    {
        if (!Strings.isNullOrEmpty(group) && list.size() > 1) {
            int idx = list.indexOf(group);
            if (idx > 0) {
                Collections.swap(list, 0, idx);
            }
        }
    }
}

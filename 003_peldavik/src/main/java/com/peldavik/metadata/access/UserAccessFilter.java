package com.peldavik.metadata.access;

import com.google.protobuf.ByteString;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

/**
 * The access context of a metadata query run for a user without full query permission: results
 * are filtered by the POSIX permissions of the user and groups.
 */
public class UserAccessFilter extends AccessContext {

    private final List<ByteString> roles;
    private final QueryOrigin origin;

    public UserAccessFilter(ByteString user, List<ByteString> groups, List<ByteString> roles,
            InetAddress clientAddress, boolean privileged, QueryOrigin origin) {
        super(user, groups, Collections.<ByteString>emptyList(), clientAddress, privileged, false,
                AuthSource.UNKNOWN);
        this.roles = roles == null ? Collections.<ByteString>emptyList() : roles;
        this.origin = origin;
    }

    public List<ByteString> getRoles() {
        return roles;
    }

    public QueryOrigin getOrigin() {
        return origin;
    }
}

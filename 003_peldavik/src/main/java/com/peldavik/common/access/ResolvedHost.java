package com.peldavik.common.access;

import java.util.Collections;
import java.util.Set;

/**
 * The access a client address has to a volume of a tenant, by the tenant's network rules, and the
 * names the address is known by.
 */
public class ResolvedHost {

    public static final int ACCESS_DENIED = 0;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 2;
    /** The tenant restricts no network: the address has full access. */
    public static final int UNRESTRICTED = 3;

    private final int accessState;
    private final Set<?> names;

    public ResolvedHost(int accessState, Set<?> names) {
        this.accessState = accessState;
        this.names = names == null ? Collections.emptySet() : names;
    }

    /** The access an access state grants: UNRESTRICTED counts as READ_WRITE. */
    public static int getEffectiveAccess(int accessState) {
        return accessState == UNRESTRICTED ? READ_WRITE : accessState;
    }

    public int getAccessState() {
        return accessState;
    }

    public int getEffectiveAccess() {
        return getEffectiveAccess(accessState);
    }

    public boolean isAccessDenied() {
        return accessState == ACCESS_DENIED;
    }

    public boolean isReadOnly() {
        return accessState == READ_ONLY;
    }

    public Set<?> getNames() {
        return names;
    }

    @Override
    public String toString() {
        return "ResolvedHost(" + accessState + ", " + names + ")";
    }
}

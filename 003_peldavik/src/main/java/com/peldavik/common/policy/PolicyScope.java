package com.peldavik.common.policy;

import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;

/** How specific the scope of a policy rule is, from least to most specific. */
public enum PolicyScope {
    GLOBAL,
    TENANT,
    VOLUME,
    FILE,
    CLIENT;

    /** The most specific part a rule scope restricts. */
    public static PolicyScope getMostSpecificScope(POLICIESDATAMODEL$PolicyScope scope) {
        if (scope.hasClient()) {
            return CLIENT;
        } else if (scope.hasFile()) {
            return FILE;
        } else if (scope.getVolumeUuidCount() > 0) {
            return VOLUME;
        } else if (scope.getTenantIdCount() > 0) {
            return TENANT;
        }
        return GLOBAL;
    }
}

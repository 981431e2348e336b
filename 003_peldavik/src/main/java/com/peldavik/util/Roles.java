package com.peldavik.util;

import com.google.protobuf.ByteString;
import com.peldavik.proto.USERDATAMODEL$UserRole;

public final class Roles {

    private Roles() {
    }

    /** Whether the bytes name one of the user roles, e.g. "SUPER_USER". */
    public static boolean isUserRole(ByteString role) {
        try {
            USERDATAMODEL$UserRole.valueOf(role.toStringUtf8());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

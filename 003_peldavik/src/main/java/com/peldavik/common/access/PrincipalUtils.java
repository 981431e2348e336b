package com.peldavik.common.access;

import com.google.protobuf.ByteString;

/**
 * Principals of access control entries. Special principals end with '@' (OWNER@, GROUP@,
 * EVERYONE@); S3 identities are "s3:" followed by the canonical id ("s3:" alone is the owner's
 * identity, "s3:AllUsers" and "s3:AuthenticatedUsers" the S3 groups); users and groups are
 * "name" or "name@domain".
 */
public class PrincipalUtils {

    public static final ByteString OWNER = ByteString.copyFromUtf8("OWNER@");
    public static final ByteString GROUP = ByteString.copyFromUtf8("GROUP@");
    public static final ByteString EVERY_ONE_PRINCIPAL = ByteString.copyFromUtf8("EVERYONE@");
    public static final ByteString ANONYMOUS_PRINCIPAL = ByteString.copyFromUtf8("ANONYMOUS@");
    public static final ByteString PELDAVIK_SYSTEM_GROUP = ByteString.copyFromUtf8("peldavik-system");
    public static final ByteString PRINCIPAL_PREFIX = ByteString.copyFromUtf8("s3:");
    public static final ByteString ALL_USERS_SUFFIX = ByteString.copyFromUtf8("AllUsers");
    public static final ByteString AUTHENTICATED_USERS_SUFFIX = ByteString.copyFromUtf8("AuthenticatedUsers");
    /** The user a tenant without privileged users or groups admits. */
    public static final ByteString DEFAULT_USER = ByteString.copyFromUtf8("nobody");

    private PrincipalUtils() {
    }

    /** The canonical id of an S3 identity principal ("s3:abc" gives "abc"); empty for others. */
    public static ByteString extractId(ByteString principal) {
        return principal.startsWith(PRINCIPAL_PREFIX) ? principal.substring(PRINCIPAL_PREFIX.size())
                : ByteString.EMPTY;
    }

    /**
     * The user or group name of a principal ("alice@example" gives "alice"); empty for special
     * and S3 identity principals.
     */
    public static ByteString extractName(ByteString principal) {
        if (principal.startsWith(PRINCIPAL_PREFIX)) {
            return ByteString.EMPTY;
        }
        String text = principal.toStringUtf8();
        if (text.endsWith("@")) {
            return ByteString.EMPTY;
        }
        int at = text.indexOf('@');
        return at < 0 ? principal : ByteString.copyFromUtf8(text.substring(0, at));
    }
}

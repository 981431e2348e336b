package com.peldavik.authorization;

import com.google.protobuf.ByteString;

/** Who performs an operation, as recorded in audit logs and change records. */
public interface ActingPrincipal {

    /** A short name of the principal, e.g. a user name or "metadata@10.0.0.5". */
    ByteString getShortPrincipalName();
}

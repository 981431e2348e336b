package com.peldavik.common.policy;

import com.google.protobuf.ByteString;

/** Constants of the policy engine. */
public class PolicyConstants {

    /** The user policy changes made by the system itself are recorded for. */
    public static final ByteString SYSTEM_USER = ByteString.copyFromUtf8("system");

    private PolicyConstants() {
    }
}

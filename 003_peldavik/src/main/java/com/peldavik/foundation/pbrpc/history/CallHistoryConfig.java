package com.peldavik.foundation.pbrpc.history;

import com.peldavik.constants.BooleanConstant;

/**
 * Whether the call histories of RPC servers record calls from the start.
 */
public final class CallHistoryConfig {
    private static final BooleanConstant enabledAtStart =
            new BooleanConstant("rpc.callHistory.enabled", false);
    private static volatile boolean initialized;

    private CallHistoryConfig() {
    }

    /** Reads the setting; call histories created afterwards follow it. */
    public static void initialize() {
        initialized = true;
    }

    static boolean isEnabledAtStart() {
        return initialized && enabledAtStart.get();
    }
}

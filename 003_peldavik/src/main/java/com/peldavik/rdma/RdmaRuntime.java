package com.peldavik.rdma;

import com.peldavik.foundation.logging.Logging;

/**
 * The RDMA state of the process. RDMA needs verbs devices behind the native bridge; the bridge of
 * this build has no verbs support, so a requested initialization ends UNAVAILABLE and all traffic
 * uses TCP.
 */
public final class RdmaRuntime {
    private static volatile RdmaState state = RdmaState.UNINITIALIZED;
    private static volatile String statusMessage = "RDMA not requested";

    private RdmaRuntime() {
    }

    public static synchronized void initialize() {
        if (state != RdmaState.UNINITIALIZED) {
            return;
        }
        state = RdmaState.UNAVAILABLE;
        statusMessage = "RDMA unavailable: the native bridge offers no RDMA (verbs) devices, using TCP";
        Logging.logMessage(Logging.LEVEL_INFO, RdmaRuntime.class, "%s", statusMessage);
    }

    public static RdmaState getState() {
        return state;
    }

    public static String getStatusMessage() {
        return statusMessage;
    }
}

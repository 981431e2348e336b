package com.peldavik.monitoring.replication;

import com.peldavik.constants.TimeConstant;

import java.util.concurrent.TimeUnit;

/** Timeouts of the asynchronous replication monitoring. */
public final class AsyncReplicationTimeouts {
    /** A volume that reported no connection state for this long counts as disconnected. */
    public static final TimeConstant CONNECTED_TIMEOUT =
            new TimeConstant("monitoring.asyncReplicationConnectedTimeout", 10, TimeUnit.MINUTES);

    private AsyncReplicationTimeouts() {
    }
}

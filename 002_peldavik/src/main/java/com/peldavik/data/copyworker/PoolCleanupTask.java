/*
 * Runs one idle-client sweep of a ClientPool: idle clients are first taken out under their entry
 * locks, then shut down outside those locks. Any Throwable is logged rather than thrown, so the
 * fixed-delay schedule keeps running.
 */
package com.peldavik.data.copyworker;

import com.peldavik.foundation.logging.Logging;

import java.util.List;

/**
 * Looks for stale Rpc Clients and removes them after timeout
 */
public class PoolCleanupTask implements java.lang.Runnable {

    private  ClientPool pool;
    public PoolCleanupTask(ClientPool owner, ClientPool pool) {
        this.pool = pool;

    }

    @Override
    public void run() {
        try {
            List<ReferencedClient> removed = pool.removeIdleClients();
            pool.closeRemovedClients(removed);
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Pool cleanup failed (%s). Not critical, will retry. Please notify support.",
                    t.toString());
        }
    }

}

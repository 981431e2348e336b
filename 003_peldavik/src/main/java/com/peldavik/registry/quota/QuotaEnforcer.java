package com.peldavik.registry.quota;

import com.peldavik.constants.TimeConstant;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.service.QuotaManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While this registry is primary, re-evaluates the quota pools against the usage periodically, so
 * consumers that reached a limit are enforced.
 */
public class QuotaEnforcer implements DatabaseListener {
    static final TimeConstant interval = new TimeConstant("quota.enforcementInterval", 30L, TimeUnit.SECONDS);

    private final QuotaManager quotaManager;
    private final ScheduledExecutorService executor;
    private ScheduledFuture task;

    public QuotaEnforcer(QuotaManager quotaManager, ScheduledExecutorService executor) {
        this.quotaManager = quotaManager;
        this.executor = executor;
    }

    @Override
    public synchronized void onActiveChanged(boolean isActive) {
        if (isActive && task == null) {
            task = executor.scheduleWithFixedDelay(quotaManager::refreshQuotaPools, 0, interval.getInMs(),
                    TimeUnit.MILLISECONDS);
        } else if (!isActive && task != null) {
            task.cancel(false);
            task = null;
        }
    }
}

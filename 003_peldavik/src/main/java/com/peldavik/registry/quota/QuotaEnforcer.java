package com.peldavik.registry.quota;

import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.service.QuotaManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While this registry is primary, re-evaluates the quota pools against the usage periodically, so
 * consumers that reached a limit are enforced. On becoming active it first hands the stored pools to
 * the quota manager, which otherwise learns only of pools changed since the start.
 */
public class QuotaEnforcer implements DatabaseListener {
    static final TimeConstant interval = new TimeConstant("quota.enforcementInterval", 30L, TimeUnit.SECONDS);

    private final QuotaManager quotaManager;
    private final QuotaPoolDao pools;
    private final ScheduledExecutorService executor;
    private ScheduledFuture task;

    public QuotaEnforcer(QuotaManager quotaManager, QuotaPoolDao pools, ScheduledExecutorService executor) {
        this.quotaManager = quotaManager;
        this.pools = pools;
        this.executor = executor;
    }

    @Override
    public synchronized void onActiveChanged(boolean isActive) {
        if (isActive && task == null) {
            pools.visitAll((RecordVisitor<QUOTADATAMODEL$QuotaPool>) (poolId, pool) -> {
                quotaManager.updateQuotaPool(pool.toBuilder().setQuotaPoolId(poolId).build());
                return false;
            });
            task = executor.scheduleWithFixedDelay(quotaManager::refreshQuotaPools, 0, interval.getInMs(),
                    TimeUnit.MILLISECONDS);
        } else if (!isActive && task != null) {
            task.cancel(false);
            task = null;
        }
    }
}

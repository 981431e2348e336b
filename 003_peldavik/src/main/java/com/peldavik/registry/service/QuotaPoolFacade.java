/*
 * Links a QuotaManager to a QuotaDatabase that the constructor builds from the given DAO and pool
 * context. Pools are written by UUID through that database. getPoolView passes the same database
 * to notifyQuotaState and returns it as the view.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.cache.QuotaDatabase;
import com.peldavik.registry.database.cache.QuotaPoolContext;
import com.peldavik.registry.database.cache.QuotaPoolView;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;

public class QuotaPoolFacade {

    private final QuotaManager registry;
    private final QuotaDatabase quotaPoolWriter;

    public QuotaPoolFacade(QuotaManager registry,
            QuotaPoolDatabase dao,
            QuotaPoolContext quotaPoolContext) {
        this.registry = registry;
        this.quotaPoolWriter = new QuotaDatabase(dao, quotaPoolContext);
    }

    public void savePool(String uuid, QUOTADATAMODEL$QuotaPool pool) {
        quotaPoolWriter.setPool(uuid, pool);
    }
    
    public QuotaPoolView getPoolView() {
        // The manager is notified on every call, before the view is returned.
        registry.notifyQuotaState(quotaPoolWriter);
        return quotaPoolWriter;
    }
}

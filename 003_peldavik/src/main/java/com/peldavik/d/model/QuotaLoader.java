package com.peldavik.d.model;

import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.service.QuotaPoolFacade;

/**
 * Collects the stored quota pools for the system state being built, see
 * {@link SystemStateFactory}.
 */
class QuotaLoader implements RecordVisitor<QUOTADATAMODEL$QuotaPool> {
    final SystemStateFactory factory;
    final QuotaPoolFacade quotaPools;

    QuotaLoader(SystemStateFactory factory, QuotaPoolFacade quotaPools) {
        this.factory = factory;
        this.quotaPools = quotaPools;
    }

    @Override
    public boolean visit(String key, QUOTADATAMODEL$QuotaPool pool) {
        quotaPools.savePool(key, pool);
        return false;
    }
}

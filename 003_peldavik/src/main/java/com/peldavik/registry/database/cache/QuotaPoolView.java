package com.peldavik.registry.database.cache;

import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;

import java.util.Collection;

/**
 * The quota pools as the quota computation sees them.
 */
public interface QuotaPoolView {
    Collection<QUOTADATAMODEL$QuotaPool> getPools();
}

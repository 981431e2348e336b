/*
 * Record visitor that copies each visited quota pool into a list the caller supplies, writing the
 * record's key into the pool's id field so each listed pool carries its id. It only appends to the
 * list; the caller owns the list and reads it after the visit.
 */
package com.peldavik.registry.config2;

import com.google.protobuf.Message;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.RecordVisitor;

import java.util.List;

class QuotaPoolCollector implements RecordVisitor {

    final List<QUOTADATAMODEL$QuotaPool> results;
    final QuotaPoolHandler outer;

    QuotaPoolCollector(QuotaPoolHandler outer, List<QUOTADATAMODEL$QuotaPool> results) {
        this.outer = outer;
        this.results = results;
    }

    public boolean collect(String quotaPoolId, QUOTADATAMODEL$QuotaPool quotaPool) {
        results.add(quotaPool.toBuilder().setQuotaPoolId(quotaPoolId).build());
        // Returns false for every record, and visit hands that value back unchanged.
        return false;
    }

    @Override
    public boolean visit(String quotaPoolId, Message message) {
        // The cast requires every visited message to be a QuotaPool.
        return collect(quotaPoolId, (QUOTADATAMODEL$QuotaPool) message);
    }
}

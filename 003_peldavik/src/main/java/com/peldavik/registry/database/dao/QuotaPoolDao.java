package com.peldavik.registry.database.dao;

import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.Transaction;
import com.peldavik.registry.service.QuotaManager;

import java.util.List;
import java.util.function.Function;

/**
 * The quota pools by pool id, with an index by the consumer each pool is assigned to. Committed
 * changes are handed to the quota manager.
 */
public class QuotaPoolDao {
    /** Index key of a pool: its consumer. */
    public static final Function consumerKeyFunction = (Function<QUOTADATAMODEL$QuotaPool, String>) pool ->
            consumerKey(pool.getAssignedEntity());

    private final Table table;
    private final Index consumerIndex;
    private final QuotaManager quotaManager;

    public QuotaPoolDao(Table table, Index consumerIndex, QuotaManager quotaManager) {
        this.table = table;
        this.consumerIndex = consumerIndex;
        this.quotaManager = quotaManager;
    }

    static String consumerKey(QUOTADATAMODEL$ConsumingEntity entity) {
        return entity.getType().getNumber() + ":" + entity.getTenantId() + ":" + entity.getIdentifier();
    }

    public QuotaManager getQuotaManager() {
        return quotaManager;
    }

    /** The pool with its id set, or null. */
    public QUOTADATAMODEL$QuotaPool find(String poolId) {
        QUOTADATAMODEL$QuotaPool pool = (QUOTADATAMODEL$QuotaPool) table.get(poolId);
        return pool == null ? null : pool.toBuilder().setQuotaPoolId(poolId).build();
    }

    /** The pool as of the state's snapshot; pools are kept current, so this is the stored one. */
    public QUOTADATAMODEL$QuotaPool get(String poolId, Object state) {
        return find(poolId);
    }

    public boolean exists(String poolId, Object state) {
        return table.contains(poolId);
    }

    /** The id of the pool assigned to the consumer, or null. */
    public String findQuotaPoolIdFor(QUOTADATAMODEL$ConsumingEntity entity, Object state) {
        List<String> ids = consumerIndex.findAll(consumerKey(entity.toBuilder().clearDisableOversubscription().build()), true);
        return ids.isEmpty() ? null : ids.get(0);
    }

    public String getQuotaPoolName(QUOTADATAMODEL$ConsumingEntity entity, Transaction txn) {
        return findQuotaPoolIdFor(entity, null);
    }

    /** The pool of a tenant, or null. */
    public QUOTADATAMODEL$QuotaPool findForTenant(String tenantId, Object state) {
        String poolId = findQuotaPoolIdFor(QUOTADATAMODEL$ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL$ConsumingEntity$Type.TENANT).setIdentifier(tenantId).build(), state);
        return poolId == null ? null : find(poolId);
    }

    /** Marks the stored pool of the same consumer as not oversubscribable, as its tenant's is. */
    public void updateOversubscription(QUOTADATAMODEL$QuotaPool pool, Object state) {
        String poolId = findQuotaPoolIdFor(pool.getAssignedEntity(), state);
        QUOTADATAMODEL$QuotaPool stored = poolId == null ? null : find(poolId);
        if (stored != null && !stored.getAssignedEntity().getDisableOversubscription()) {
            table.put(poolId, stored.toBuilder().setAssignedEntity(
                    stored.getAssignedEntity().toBuilder().setDisableOversubscription(true)).build());
        }
    }

    public void save(String poolId, QUOTADATAMODEL$QuotaPool pool, DatabaseTransaction txn) {
        QUOTADATAMODEL$QuotaPool stored = pool.toBuilder().setQuotaPoolId(poolId).build();
        table.put(poolId, stored, txn.registryTransaction());
        txn.registryTransaction().addChange(lsn -> quotaManager.updateQuotaPool(stored));
    }

    public void delete(String poolId, DatabaseTransaction txn) {
        table.delete(poolId, txn.registryTransaction());
        txn.registryTransaction().addChange(lsn -> quotaManager.updateQuotaPoolAssignment(poolId, null, null));
    }
    public void visitAll(RecordVisitor visitor) {
        table.visitAll(visitor);
    }

    public void scanQuotas(RecordVisitor visitor) {
        table.visitAll(visitor);
    }
}

/*
 * Creates, updates, deletes and reads quota pools, each assigned to a consuming entity such as a
 * tenant or a volume. A save runs in one snapshot transaction: it fills in a volume's tenant id,
 * may adjust oversubscription when the tenant's pool disables it, resolves the pool id, checks the
 * caller's create or update permission, then saves, adds an audit event and commits. A delete
 * checks that the pool exists and that the caller may delete it before removing it the same way.
 * Reads return one pool by id or all pools through QuotaPoolCollector, with ids filled in.
 */
package com.peldavik.registry.config2;

import static com.peldavik.common.access.Permission.QUOTA_GET;
import static com.peldavik.rpc.RpcChecks.checkArgument;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.util.EndpointListFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class QuotaPoolHandler implements ConfigHandler{

    private final QuotaPoolDao quotaPoolDatabase;
    private final VolumeStore volumeDatabase;
    private final AuditLogService auditor;

    public QuotaPoolHandler(QuotaPoolDao quotaPoolDatabase, VolumeStore volumeDatabase, AuditLogService auditor) {
        this.volumeDatabase = volumeDatabase;
        this.quotaPoolDatabase = quotaPoolDatabase;
        this.auditor = auditor;
    }

    /**
     * A null pool means delete the pool with quotaPoolId.
     */
    public void set(AccessContext accessContext, String quotaPoolId, QUOTADATAMODEL$QuotaPool quotaPool) {
        if (quotaPool != null) {
            saveQuotaPool(accessContext, quotaPoolId, quotaPool);
        } else {
            deleteQuotaPool(accessContext, quotaPoolId);
        }
    }

    private void saveQuotaPool(final AccessContext accessContext, String quotaPoolId,
        QUOTADATAMODEL$QuotaPool qp) {
        // Every lookup reads the snapshot's state, and the save and audit event are given this
        // same transaction, whose commit is the last step after every check.
        try (DatabaseTransaction convenience = SystemStateProvider.getSnapshot()) {
            QUOTADATAMODEL$QuotaPool fixedQP = qp;
            // for volume pools, insert tenantId if not specified already
            if (fixedQP.getAssignedEntity().getTenantId().isEmpty()
                && fixedQP.getAssignedEntity().getType() == QUOTADATAMODEL$ConsumingEntity$Type.VOLUME) {
                String assignedEntityId = fixedQP.getAssignedEntity().getIdentifier();
                Volume vol = convenience.findMutableVolume(assignedEntityId);
                // An unknown volume fails with an argument error before anything is saved.
                checkArgument(vol != null, "Volume %s not found", assignedEntityId);
                String tenantId = vol.getTenantId();
                QUOTADATAMODEL$ConsumingEntity fixedEntity = fixedQP.getAssignedEntity().toBuilder().setTenantId(tenantId)
                    .build();
                fixedQP = fixedQP.toBuilder().setAssignedEntity(fixedEntity).build();
            }

            QUOTADATAMODEL$ConsumingEntity assignedEntity = fixedQP.getAssignedEntity();
            // For volume pools, looks up the pool of the volume's tenant and calls
            // updateOversubscription only when that tenant pool has disableOversubscription
            // explicitly set to true.
            if (assignedEntity.getType().equals(QUOTADATAMODEL$ConsumingEntity$Type.VOLUME)) {
                QUOTADATAMODEL$QuotaPool tenantQp = quotaPoolDatabase
                    .findForTenant(assignedEntity.getTenantId(), convenience.getState());
                if (tenantQp != null && tenantQp.getAssignedEntity().hasDisableOversubscription()
                    && tenantQp.getAssignedEntity().getDisableOversubscription()) {
                    // fixedQP is not reassigned by this call.
                    quotaPoolDatabase.updateOversubscription(fixedQP, convenience.getState());
                }
            }

            // An existing pool for the same assigned entity overrides the id passed in, so saving
            // again for an entity updates its pool. Example: a caller passing "" for an entity
            // that already has pool "p7" updates "p7".
            String quotaIdForEntity = quotaPoolDatabase
                .findQuotaPoolIdFor(assignedEntity, convenience.getState());
            if (!Strings.isNullOrEmpty(quotaIdForEntity)) {
                quotaPoolId = quotaIdForEntity;
            }
            // A fresh UUID is drawn only when neither the caller nor an existing pool supplies an
            // id, and drawing repeats until the UUID is not in use.
            if (Strings.isNullOrEmpty(quotaPoolId)) {
                do {
                    quotaPoolId = UUID.randomUUID().toString();
                } while (quotaPoolDatabase.exists(quotaPoolId, convenience.getState()));
            }
            QUOTADATAMODEL$QuotaPool old = quotaPoolDatabase.get(quotaPoolId, convenience.getState());
            boolean isUpdate = old != null;
            // An update may not change the assigned entity. disableOversubscription is cleared on
            // both sides before the compare, so that field alone may differ.
            if (isUpdate) {
                checkArgument(fixedQP.getAssignedEntity().toBuilder().clearDisableOversubscription().build()
                        .equals(old.getAssignedEntity().toBuilder().clearDisableOversubscription().build()),
                    "Quota pool update changes assigned entity from %s to %s", old.getAssignedEntity(),
                    fixedQP.getAssignedEntity());
                // Permission is checked after the id is resolved but before the save, so a refused
                // call reaches no save.
                recordQuotaChange(accessContext, Permission.QUOTA_UPDATE, fixedQP);
            } else {
                recordQuotaChange(accessContext, Permission.QUOTA_CREATE, fixedQP);
            }

            quotaPoolDatabase.save(quotaPoolId, fixedQP, convenience);
            // The audit detail formats qp as the caller passed it, and the message depends on
            // whether the pool existed.
            convenience.addAuditEvent(accessContext.getShortPrincipalName(),
                isUpdate ? "Changed quota pool" : "Created quota pool", DIRDATAMODEL$AuditEvent$SubjectType.QUOTA,
                quotaPoolId, ByteString.copyFromUtf8(EndpointListFormatter.format(qp)));

            convenience.commit();
        }
    }

    private void deleteQuotaPool(final AccessContext accessContext, String quotaPoolId) {
        // An empty id is rejected before any transaction opens.
        checkArgument(!quotaPoolId.isEmpty(),
            "The quota pool configuration ID must not be empty on deletion.");
        try (DatabaseTransaction convenience = SystemStateProvider.getSnapshot()) {
            // the quota pool must exist to be deleted
            QUOTADATAMODEL$QuotaPool old = quotaPoolDatabase.get(quotaPoolId, convenience.getState());
            checkArgument(old != null, "Quota pool %s does not exist.", quotaPoolId);
            // Permission is checked against the stored pool's entity, so its tenant decides the
            // scope.
            recordQuotaChange(accessContext, Permission.QUOTA_DELETE, old);

            quotaPoolDatabase.delete(quotaPoolId, convenience);
            convenience.addAuditEvent(accessContext.getShortPrincipalName(), "Deleted quota pool",
                DIRDATAMODEL$AuditEvent$SubjectType.QUOTA, quotaPoolId, null);
            convenience.commit();
        }
    }

    @Override
    public Collection get(AccessContext accessContext, String quotaPoolId) {
        accessContext.checkPermission(QUOTA_GET);

        // A null or empty id lists every pool.
        if (!Strings.isNullOrEmpty(quotaPoolId)) {
            QUOTADATAMODEL$QuotaPool qp = quotaPoolDatabase.find(quotaPoolId);
            if (qp != null) {
                // need to add the qp id
                QUOTADATAMODEL$QuotaPool printQP = qp.toBuilder().setQuotaPoolId(quotaPoolId).build();
                return Collections.singletonList(printQP);
            } else {
                return Collections.emptyList();
            }
        } else {
            final ArrayList quotaPoolList = new ArrayList();
            // The collector fills quotaPoolList during visitAll; the list is returned once the
            // visit ends.
            quotaPoolDatabase.visitAll(new QuotaPoolCollector(this, quotaPoolList));
            return quotaPoolList;
        }
    }

    /**
     * Only checks a permission and writes nothing. For tenant pools the check is unscoped; for any
     * other entity type it is scoped to the entity's tenant id bytes. Example: a pool on a volume
     * of tenant "t1" checks the given permission for "t1".
     */
    private static void recordQuotaChange(AccessContext accessContext, Permission permission,
        QUOTADATAMODEL$QuotaPool qp) {
        QUOTADATAMODEL$ConsumingEntity entity = qp.getAssignedEntity();
        if (qp.getAssignedEntity().getType() == QUOTADATAMODEL$ConsumingEntity$Type.TENANT) {
            accessContext.checkPermission(permission);
        } else {
            accessContext.checkPermission(permission, entity.getTenantIdBytes());
        }
    }

    @Override
    public void set(AccessContext accessContext, String configName, Object config) {
        set(accessContext, configName, (QUOTADATAMODEL$QuotaPool) config);
    }
}

/*
 * Filters stored tenant labels for a management caller in listLabelsByType. A label passes only if
 * its namespace and entity type equal the ones given and the access context allows
 * LABELS_TENANT_GET for the label's entity id, which for tenant labels is the tenant id. The
 * checks short-circuit, so the permission is tested only for labels already in the right namespace
 * and type.
 */
package com.peldavik.registry.service;

import com.google.common.base.Predicate;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;

class TenantLabelPredicate implements Predicate<DIRDATAMODEL$StoredLabel> {
    final DIRDATAMODEL$StoredLabel$Namespace namespace;
    final DIRDATAMODEL$StoredLabel$EntityType entityType;
    final AccessContext accessContext;
    final LabelServiceImpl service;
    
    TenantLabelPredicate(LabelServiceImpl service, DIRDATAMODEL$StoredLabel$Namespace ns, DIRDATAMODEL$StoredLabel$EntityType type, AccessContext ctx) {
        this.service = service;
        this.namespace = ns;
        this.entityType = type;
        this.accessContext = ctx;
    }
    
    public boolean matches(DIRDATAMODEL$StoredLabel input) {
        return input.getNamespace() == namespace &&
               input.getEntityType() == entityType &&
               accessContext.allows(Permission.LABELS_TENANT_GET, input.getEntityIdBytes());
    }
    
    /**
     * Guava's Predicate entry point; delegates to matches.
     */
    @Override
    public boolean apply(DIRDATAMODEL$StoredLabel input) {
        return matches(input);
    }
}

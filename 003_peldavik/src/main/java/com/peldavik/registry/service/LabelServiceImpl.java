/*
 * Serves the label RPCs: reading, setting and deleting name/value labels attached to tenants,
 * volumes and services, and subscribing callers to label events. Reads choose one of four store
 * queries based on which filters the request carries. For callers with management access, reads
 * check permissions against an AccessContext; all other callers must be services and pass with a
 * null context, which every read helper treats as "no checks". Writes validate and authorize every
 * label inside one store transaction, then save or delete the whole batch and commit. Labels move
 * between the API form and the stored form through the two shared converter functions.
 */
package com.peldavik.registry.service;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.LABEL$DeleteLabelsRequest;
import com.peldavik.proto.LABEL$DeleteLabelsResponse;
import com.peldavik.proto.LABEL$GetLabelsRequest;
import com.peldavik.proto.LABEL$GetLabelsResponse;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABEL$SetLabelsRequest;
import com.peldavik.proto.LABEL$SetLabelsResponse;
import com.peldavik.proto.LABEL$StreamLabelEventsRequest;
import com.peldavik.proto.LABELServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.streaming.LabelStream;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class LabelServiceImpl extends LABELServiceSkeleton {
    /**
     * Both limits are compared against the UTF-8 byte size of the name or value, not its character
     * count, and are read through get() at each check.
     */
    private static final IntegerConstant maxNameLength = new IntegerConstant("label.max_name_length", 256);
    private static final IntegerConstant maxValueLength = new IntegerConstant("label.max_value_length", 4096);
    
    /**
     * Shared converters: setLabels and deleteLabels map request labels with toStoredLabel, and
     * getLabels maps query results back with toLabel.
     */
    public final static Function<LABEL$Label, DIRDATAMODEL$StoredLabel> toStoredLabel = new LabelToStoredLabel();
    
    public final static Function<DIRDATAMODEL$StoredLabel, LABEL$Label> toLabel = new StoredLabelToLabel();
    
    private final LabelStore labels;
    private final RegistryDatabase database;
    private final VolumeStore volumes;
    /**
     * Tenant existence is tested here by id, inside the write transaction.
     */
    private final Table tenants;
    private final LabelStream eventStreamer;
    private final RpcAccessControl authorizer;
    
    /**
     * Collaborators are stored as given; the service holds no other state.
     */
    public LabelServiceImpl(RegistryDatabase database, LabelStore labels, VolumeStore volumes, Table tenants,
            LabelStream eventStreamer, RpcAccessControl authorizer) {
        this.database = database;
        this.labels = labels;
        this.volumes = volumes;
        this.tenants = tenants;
        this.eventStreamer = eventStreamer;
        this.authorizer = authorizer;
    }

    @Override
    public void getLabels(LABEL$GetLabelsRequest request, RpcCall call) throws ErrorResponseException {
        // Stays null for service callers; every read helper below skips its permission checks when
        // the context is null.
        AccessContext access = null;
        
        if(authorizer.hasManagementAccess(call)) {
            /*
             * Management callers are checked against the permissions of their access scope.
             */
            access = authorizer.resolveAccessScope(call);
        } else {
            /*
             * All other callers must be services; no further permission checks apply to them.
             */
            ServiceAccessControl.allowOnlyServices(call);
        }
        
        
        database.checkReady();
        
        RpcChecks.checkArgument(request.hasNamespace(), "Missing namespace: "+request);
        // The namespace is required, and the API enum is mapped to the stored enum by its number.
        DIRDATAMODEL$StoredLabel$Namespace namespace = DIRDATAMODEL$StoredLabel$Namespace.forNumber(request.getNamespace().getNumber());
        
        Collection<DIRDATAMODEL$StoredLabel> result;
        
        // The filter combination picks the query: nothing set lists all labels; type only lists by
        // type; type and entity id lists one entity's labels; type and label name goes to
        // listAllLabelsOfType. Every other mix reaches the final branch.
        if(!request.hasFilterEntityType() && Strings.isNullOrEmpty(request.getFilterEntityId()) && Strings.isNullOrEmpty(request.getLabelName())) {
            result = listAllLabels(access, namespace);
        } else if(request.hasFilterEntityType() && Strings.isNullOrEmpty(request.getFilterEntityId()) && Strings.isNullOrEmpty(request.getLabelName())) {
            result = listLabelsByType(access, namespace, DIRDATAMODEL$StoredLabel$EntityType.forNumber(request.getFilterEntityType().getNumber()));
        } else if(request.hasFilterEntityType() && !Strings.isNullOrEmpty(request.getFilterEntityId()) && Strings.isNullOrEmpty(request.getLabelName())) {
            result = listLabelsByEntity(access, namespace, DIRDATAMODEL$StoredLabel$EntityType.forNumber(request.getFilterEntityType().getNumber()),
                    request.getFilterEntityIdBytes());
        } else if(request.hasFilterEntityType() && Strings.isNullOrEmpty(request.getFilterEntityId()) && !Strings.isNullOrEmpty(request.getLabelName())) {
            result = listAllLabelsOfType(access, namespace, DIRDATAMODEL$StoredLabel$EntityType.forNumber(request.getFilterEntityType().getNumber()));
        } else {
            // Only the full triple of type, entity id and name passes these checks. For example,
            // an entity id without a type, or a name and entity id without a type, fails the first
            // check with an argument error.
            RpcChecks.checkArgument(request.hasFilterEntityType(), "Missing filter entity type: "+request);
            RpcChecks.checkArgument(!ByteStringUtil.isNullOrEmpty(request.getFilterEntityIdBytes()), "Missing entity id: "+request);
            RpcChecks.checkArgument(!ByteStringUtil.isNullOrEmpty(request.getLabelNameBytes()), "Missing label name: "+request);

            DIRDATAMODEL$StoredLabel label = getLabel(access, namespace, DIRDATAMODEL$StoredLabel$EntityType.forNumber(request.getFilterEntityType().getNumber()),
                    request.getFilterEntityIdBytes(), request.getLabelNameBytes());
            // getLabel throws instead of returning null, so the single label found is wrapped and
            // the response is built the same way as for the list queries.
            result = ImmutableList.of(label);
        }
        
        // Each stored label is converted back to the API form; an empty result yields a response
        // with no labels.
        call.sendResponse(LABEL$GetLabelsResponse.newBuilder().addAllLabel(result.stream()
                    .map(toLabel)
                    .collect(Collectors.toList()))
                .build(), null);
    }
    /**
     * The lambda filters on namespace only, so a management caller must hold all three read
     * permissions to list everything rather than just one of them.
     */
    private Collection<DIRDATAMODEL$StoredLabel> listAllLabels(AccessContext access, DIRDATAMODEL$StoredLabel$Namespace namespace) {
        if(access != null) {
            access.require(Permission.LABELS_SERVICE_GET);
            access.require(Permission.LABELS_TENANT_GET);
            access.require(Permission.LABELS_VOLUME_GET);
        }
        return labels.query(label -> label.getNamespace() == namespace);
    }

    /**
     * Management callers get only labels they may read: tenant labels go through
     * TenantLabelPredicate, volume labels are checked against each owning tenant, and service
     * labels need the global service read permission.
     */
    private Collection<DIRDATAMODEL$StoredLabel> listLabelsByType(AccessContext access, DIRDATAMODEL$StoredLabel$Namespace namespace,
            DIRDATAMODEL$StoredLabel$EntityType type) {
        switch (type) {
        case TENANT: {
            if(access != null) {
                return labels.query(new TenantLabelPredicate(this, namespace, type, access));
            } else {
                return labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
            }
        }
        case VOLUME: {
            if(access != null) {                
                // Volume labels are fetched first and then filtered one by one, because the
                // permission depends on the tenant that owns each volume, and only the volume
                // record holds that tenant.
                List<DIRDATAMODEL$StoredLabel> list = labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
                List<DIRDATAMODEL$StoredLabel> filtered = Lists.newArrayListWithCapacity(list.size());
                
                for(DIRDATAMODEL$StoredLabel label: list) {
                    DIRDATAMODEL$FilesystemVolume volume = volumes.getVolume(label.getEntityId());
                    
                    // A label whose volume is missing or marked deleted is dropped. A kept label
                    // needs LABELS_TENANT_GET on the volume's tenant: a label on a volume of
                    // tenant T is returned only if the context allows that permission for T.
                    if(volume != null && !volume.getDeleted()) {
                        if(access.allows(Permission.LABELS_TENANT_GET, volume.getTenantIdBytes())) {
                            filtered.add(label);
                        }
                    }
                }
                return filtered;
            } else {
                return labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
            }
        }
        case SERVICE: {
            if(access != null) {
                access.require(Permission.LABELS_SERVICE_GET);
            }
            return labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
        }
                
        default:
            throw new UnsupportedOperationException("Unknown entity type: "+type);
        }
    }
    
    @SneakyThrows
    private Collection<DIRDATAMODEL$StoredLabel> listLabelsByEntity(AccessContext access, DIRDATAMODEL$StoredLabel$Namespace namespace,
            DIRDATAMODEL$StoredLabel$EntityType type, ByteString entityId) {
        switch (type) {
        case TENANT: {
            if(access != null) {
                // For tenant labels the tenant's own id is the scope of the read permission.
                access.requireFor(Permission.LABELS_TENANT_GET, entityId);
            }
            return labels.query(LabelStore.filter(namespace, type, entityId, null));
        }
        case VOLUME: {
            // The volume must exist and not be deleted before any permission check, so service and
            // management callers alike get this not-found error. The volume read permission is
            // then scoped to the volume's tenant, not the volume id.
            DIRDATAMODEL$FilesystemVolume volume = volumes.getVolume(entityId.toStringUtf8());
            if(volume == null || volume.getDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume "+entityId.toStringUtf8()+" does not exist.");
            } 
            if(access != null) {
                access.requireFor(Permission.LABELS_VOLUME_GET, volume.getTenantIdBytes());
            }
            return labels.query(LabelStore.filter(namespace, type, entityId, null));
        }
        case SERVICE: {
            if(access != null) {
                access.require(Permission.LABELS_SERVICE_GET);
            }
            return labels.query(LabelStore.filter(namespace, type, entityId, null));
        }
        default:
            throw new UnsupportedOperationException("Unknown entity type: "+type);
        }
    }
    
    /**
     * Checks only the global read permission for the type, with no per-entity filtering.
     */
    private Collection<DIRDATAMODEL$StoredLabel> listAllLabelsOfType(AccessContext access, DIRDATAMODEL$StoredLabel$Namespace namespace,
            DIRDATAMODEL$StoredLabel$EntityType type) {
        switch (type) {
        case TENANT: {
            if(access != null) {
                access.require(Permission.LABELS_TENANT_GET);
            }
            return labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
        }
        case VOLUME: {
            if(access != null) {
                access.require(Permission.LABELS_VOLUME_GET);
            }
            return labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
        }
        case SERVICE: {
            if(access != null) {
                access.require(Permission.LABELS_SERVICE_GET);
            }
            return labels.query(LabelStore.filter(namespace, type, (ByteString) null, (ByteString) null));
        }
        default:
            throw new UnsupportedOperationException("Unknown entity type: "+type);
        }
    }
    
    /**
     * Looks up exactly one label by namespace, type, entity id and name. Ids and names are decoded
     * from UTF-8 bytes for the store lookup, and a missing label becomes ENTITY_NOT_FOUND naming
     * both the entity and the label.
     */
    @SneakyThrows
    private DIRDATAMODEL$StoredLabel getLabel(AccessContext access, DIRDATAMODEL$StoredLabel$Namespace namespace,
            DIRDATAMODEL$StoredLabel$EntityType type, ByteString entityId, ByteString name) {
        switch (type) {
        case TENANT: {
            if(access != null) {
                access.requireFor(Permission.LABELS_TENANT_GET, entityId);
            }
            DIRDATAMODEL$StoredLabel label = labels.find(namespace, type, entityId.toStringUtf8(), name.toStringUtf8());
            if(label == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Tenant "+entityId.toStringUtf8()+
                        " has no label named: "+name.toStringUtf8());
            }
            return label;
        }
        case VOLUME: {
            // As in listLabelsByEntity, the volume's existence is checked before the permission,
            // and the permission is scoped to the volume's tenant.
            DIRDATAMODEL$FilesystemVolume volume = volumes.getVolume(entityId.toStringUtf8());
            if(volume == null || volume.getDeleted()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume "+entityId.toStringUtf8()+" does not exist.");
            } 
            if(access != null) {
                access.requireFor(Permission.LABELS_VOLUME_GET, volume.getTenantIdBytes());
            }
            DIRDATAMODEL$StoredLabel label = labels.find(namespace, type, entityId.toStringUtf8(), name.toStringUtf8());
            if(label == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume "+entityId.toStringUtf8()+
                        " has no label named: "+name.toStringUtf8());
            }
            return label;
        }
        case SERVICE: {
            if(access != null) {
                access.require(Permission.LABELS_SERVICE_GET);
            }
            DIRDATAMODEL$StoredLabel label = labels.find(namespace, type, entityId.toStringUtf8(), name.toStringUtf8());
            if(label == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Service "+entityId.toStringUtf8()+
                        " has no label named: "+name.toStringUtf8());
            }
            return label;
        }
        default:
            throw new UnsupportedOperationException("Unknown entity type: "+type);
        }
    }
    
    @Override
    @SneakyThrows
    public void setLabels(final LABEL$SetLabelsRequest request,  final RpcCall call) {
        // Unlike getLabels, every caller here is resolved to an access scope, and no database
        // readiness check is made.
        AccessContext access = authorizer.resolveAccessScope(call);
        // All labels are checked inside one transaction before anything is saved, so a single
        // invalid or unauthorized label aborts the whole batch. Commit is reached only after the
        // save succeeds.
        try (DatabaseTransaction tr = labels.beginTransaction()) {
            for(final LABEL$Label label: request.getLabelList()) {
                RpcChecks.checkArgument(label.hasEntityType(), "Missing entity type for label: "+label);
                // Names must be non-empty, within maxNameLength bytes and valid UTF-8. With a
                // limit of 256, a name of 200 two-byte characters is 400 bytes and is rejected.
                // The value is only length-checked and may be empty or unset.
                RpcChecks.checkArgument(!label.getNameBytes().isEmpty(), "Label name must not be empty");
                RpcChecks.checkArgument(label.getNameBytes().size() <= maxNameLength.get(), "Label name too long (max. "+maxNameLength.get()+")");
                RpcChecks.checkArgument(label.getNameBytes().isValidUtf8(), "Label is not a valid utf-8 string.");
                RpcChecks.checkArgument(label.getValueBytes().size() <= maxValueLength.get(), "Label value too long (max. "+maxValueLength.get()+")");

                switch(label.getEntityType()) {
                case TENANT: {
                    // The tenant id itself scopes the set permission, and the tenant's existence
                    // is read within the same transaction.
                    access.requireFor(Permission.LABELS_TENANT_SET, label.getEntityIdBytes());
                    
                    if(!tenants.contains(label.getEntityId(), tr)) {
                        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Tenant with UUID %s does not exist.", label.getEntityId());
                    }
                    break;
                }
                case VOLUME: {
                    // The volume is looked up by UUID in the transaction first, because its tenant
                    // is needed as the permission scope; the owning tenant must also still exist.
                    DIRDATAMODEL$FilesystemVolume v = volumes.getVolumeByUuid(label.getEntityId(), tr);
                    if(v == null || v.getDeleted()) {
                        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Volume with UUID %s does not exist.",
                                label.getEntityId());
                    }
                    
                    access.requireFor(Permission.LABELS_VOLUME_SET, v.getTenantIdBytes());
                    
                    /*
                     * tenant must exist as well
                     */
                    if(!tenants.contains(v.getTenantId(), tr)) {
                        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Tenant with UUID %s does not exist.", v.getTenantId());
                    }
                    break;
                }
                case SERVICE: {
                    // Service labels need only the global set permission; the service entity id is
                    // not checked for existence.
                    access.require(Permission.LABELS_SERVICE_SET);
                    break;
                }
                default:
                    throw new UnsupportedOperationException("Unsupported label type: "+label.getEntityType());
                }
            }
            
            // Saving happens once, after the loop, with every label converted to its stored form.
            labels.save(request.getLabelList().stream()
                    .map(toStoredLabel)
                    .collect(Collectors.toList()), tr);
            tr.commit();
            call.sendResponse(LABEL$SetLabelsResponse.getDefaultInstance(), null);
        }
    }

    @Override
    public void deleteLabels(final LABEL$DeleteLabelsRequest request,  final RpcCall call) {
        // An empty batch is answered at once, without resolving access or opening a transaction.
        if(request.getLabelList().isEmpty()) {
            call.sendResponse(LABEL$DeleteLabelsResponse.getDefaultInstance(), null);
            return;
        }
        AccessContext access = authorizer.resolveAccessScope(call);
        try (DatabaseTransaction tr = labels.beginTransaction()) {
            for(final LABEL$Label label: request.getLabelList()) {
                RpcChecks.checkArgument(label.hasEntityType(), "Missing entity type for label: "+label);
                
                switch(label.getEntityType()) {
                case TENANT: {
                    // Deleting labels of a tenant that still exists needs the normal set
                    // permission for that tenant. If the tenant is gone, LABELS_DELETE_NONEXISTING
                    // is required instead, so labels left behind by removed tenants can still be
                    // removed by callers holding it.
                    if(tenants.contains(label.getEntityId(), tr)) {
                        access.requireFor(Permission.LABELS_TENANT_SET, label.getEntityIdBytes());
                    } else {
                        access.require(Permission.LABELS_DELETE_NONEXISTING);
                    }
                    break;
                }
                case VOLUME: {
                    DIRDATAMODEL$FilesystemVolume v = volumes.getVolumeByUuid(label.getEntityId(), tr);
                    
                    // A volume counts as nonexistent when it is missing, marked deleted, or its
                    // tenant no longer exists. Only then is the delete-nonexisting permission
                    // used, instead of the volume set permission scoped to its tenant.
                    if(v == null || v.getDeleted() || !tenants.contains(v.getTenantId(), tr)) {
                        access.require(Permission.LABELS_DELETE_NONEXISTING);
                    } else {
                        access.requireFor(Permission.LABELS_VOLUME_SET, v.getTenantIdBytes());
                    }
                    break;
                }

                case SERVICE: {
                    access.require(Permission.LABELS_SERVICE_SET);
                    break;
                }
                
                default:
                    throw new UnsupportedOperationException("Unsupported label type: "+label.getEntityType());
                }
            }
            
            // Labels are matched for deletion in their stored form; the conversion keeps the value
            // only when the request set one.
            labels.delete(request.getLabelList().stream()
                    .map(toStoredLabel)
                    .collect(Collectors.toList()), tr);
            tr.commit();
            call.sendResponse(LABEL$DeleteLabelsResponse.getDefaultInstance(), null);
        }
    }

    @Override
    public void streamLabelEvents(LABEL$StreamLabelEventsRequest request, RpcCall call) throws ErrorResponseException {
        // Checks database readiness, then hands the call to the event streamer under the requested
        // stream id; no access check is made here.
        database.checkReady();
        eventStreamer.subscribe(request.getStreamId(), call);
    }
}

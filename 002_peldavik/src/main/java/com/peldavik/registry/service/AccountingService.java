/*
 * Serves two accounting RPCs over stored usage data. getTopConsumer bounds the requested limit and
 * picks a scope: system, tenant or volume. For that scope it checks existence and permission, then
 * asks the accounting store for ranked consumers, using the scope's default consumer and resource
 * types when the request lists none. getAccounting walks each requested entity. It sends
 * failure-domain entities to getFailureDomainUsage and all others to getEntityUsage, and gathers
 * the results into one response. Calls with user credentials get an authorizer; other calls go
 * through ServiceAccessControl.allowOnlyServices and carry a null authorizer, which every helper
 * here treats as "skip the permission check".
 */
package com.peldavik.registry.service;

import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessControl;
import com.peldavik.common.access.Authorizer;
import com.peldavik.common.access.Permission;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.ACCOUNTING$ConsumerType;
import com.peldavik.proto.ACCOUNTING$Entity;
import com.peldavik.proto.ACCOUNTING$Entity$Builder;
import com.peldavik.proto.ACCOUNTING$Entity$Type;
import com.peldavik.proto.ACCOUNTING$GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$Builder;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$EntityUsage;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$EntityUsage$Builder;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerRequest;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$Builder;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$TopConsumer;
import com.peldavik.proto.ACCOUNTING$ResourceType;
import com.peldavik.proto.ACCOUNTINGServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.accounting.AccountingUsage;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.store.AccountingFailureDomainType;
import com.peldavik.registry.database.store.AccountingStore;
import com.peldavik.registry.database.store.TenantStore;
import com.peldavik.registry.database.store.TopConsumerKey;
import com.peldavik.registry.database.store.VolumeStore;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcPreconditions;
import com.peldavik.util.ByteStringUtil;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public class AccountingService extends ACCOUNTINGServiceSkeleton {

    /**
     * Upper bound on how many top consumers a request may ask for. It is read from the key
     * registry.accounting.topConsumerLimit with a default of 100, and it is also the count used
     * when a request asks for zero or fewer.
     */
    static final IntegerConstant TOP_CONSUMER_LIMIT =
        new IntegerConstant("registry.accounting.topConsumerLimit", 100);

    /**
     * Default consumer types for system scope: every value of the enum, in declaration order since
     * it is built from an EnumSet.
     */
    private static final Collection<ACCOUNTING$ConsumerType> ALL_CONSUMER_TYPES =
        Collections.unmodifiableCollection(EnumSet.allOf(ACCOUNTING$ConsumerType.class));

    /**
     * Default resource types for system scope, used only when the request's resource type list is
     * empty.
     */
    private static final Collection<ACCOUNTING$ResourceType> SYSTEM_RESOURCE_TYPES =
        Collections.unmodifiableCollection(
            EnumSet.of(ACCOUNTING$ResourceType.VOLUME_COUNT, ACCOUNTING$ResourceType.FILE_COUNT,
                ACCOUNTING$ResourceType.DIRECTORY_COUNT, ACCOUNTING$ResourceType.LOGICAL_BYTES,
                ACCOUNTING$ResourceType.PHYSICAL_BYTES));

    /**
     * Tenant scope defaults to users, groups and volumes as consumers; failure domains are left
     * out, unlike the volume scope set.
     */
    private static final Collection<ACCOUNTING$ConsumerType> TENANT_CONSUMER_TYPES =
        Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ConsumerType.USERS,
            ACCOUNTING$ConsumerType.GROUPS,ACCOUNTING$ConsumerType.VOLUMES));

    /**
     * Holds the same five resource types as the system set, but as a separate constant, so the
     * tenant defaults can change without touching system scope.
     */
    private static final Collection<ACCOUNTING$ResourceType> TENANT_RESOURCE_TYPES =
        Collections.unmodifiableCollection(
            EnumSet.of(ACCOUNTING$ResourceType.VOLUME_COUNT, ACCOUNTING$ResourceType.FILE_COUNT,
                ACCOUNTING$ResourceType.DIRECTORY_COUNT, ACCOUNTING$ResourceType.LOGICAL_BYTES,
                ACCOUNTING$ResourceType.PHYSICAL_BYTES));

    /**
     * Volume scope ranks failure domains instead of volumes, because a volume cannot be a consumer
     * within its own scope.
     */
    private static final Collection<ACCOUNTING$ConsumerType> VOLUME_CONSUMER_TYPES =
        Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ConsumerType.USERS,
            ACCOUNTING$ConsumerType.GROUPS, ACCOUNTING$ConsumerType.FAILURE_DOMAINS));

    /**
     * Differs from the tenant and system sets only by leaving out VOLUME_COUNT.
     */
    private static final Collection<ACCOUNTING$ResourceType> VOLUME_RESOURCE_TYPES =
        Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ResourceType.FILE_COUNT,
            ACCOUNTING$ResourceType.DIRECTORY_COUNT, ACCOUNTING$ResourceType.LOGICAL_BYTES,
            ACCOUNTING$ResourceType.PHYSICAL_BYTES));

    private final VolumeStore volumes;
    private final AccountingStore accountingStore;
    private final TenantStore tenants;
    /**
     * In the code shown, used only to gate each RPC through checkActive before any other work.
     */
    private final Database database;
    private final AccessControl accessControl;

    public AccountingService(Database database, VolumeStore volumes,
        AccountingStore accountingStore, TenantStore tenants, AccessControl accessControl) {
        this.volumes = volumes;
        this.accountingStore = accountingStore;
        this.tenants = tenants;
        this.database = database;
        this.accessControl = accessControl;
    }

    /**
     * SneakyThrows lets the volume branch throw the checked ErrorResponseException without a
     * throws clause on the overridden skeleton method.
     */
    @SneakyThrows
    @Override
    public void getTopConsumer(ACCOUNTING$GetTopConsumerRequest request, RpcCall call) {
        database.checkActive();

        // Only values above the ceiling are rejected. With the default ceiling of 100, a request
        // for 150 fails, 100 passes, and zero or negative values pass on to the fallback below.
        RpcPreconditions.checkArgument(request.getTopConsumerLimit() <= TOP_CONSUMER_LIMIT.get(),
            "Requesting more than " + TOP_CONSUMER_LIMIT.get() + " top consumers " +
                "is not supported");
        // A non-positive request means "use the ceiling": a request of 0 gives limit 100, while a
        // request of 25 gives 25.
        final int limit = request.getTopConsumerLimit() > 0
            ? request.getTopConsumerLimit() : TOP_CONSUMER_LIMIT.get();
        Authorizer authorizer = accessControl.getAuthorizer(call);

        // Keyed by a consumer type and resource type pair; the value type is a wildcard, so the
        // values are added to the response through a raw cast below.
        Multimap<TopConsumerKey, ?> topConsumers;
        // Each branch passes the request's own consumer and resource lists to the store when they
        // are non-empty, and the scope's default constants when they are empty; either list can
        // fall back independently of the other.
        switch (request.getScope()) {
            case SYSTEM:
                // System scope needs the global ACCOUNTING_GET permission rather than a
                // tenant-level one.
                authorizer.checkPermission(Permission.ACCOUNTING_GET);
                topConsumers = accountingStore.getSystemTopConsumers(
                    request.getOnlyConsumerTypeList().isEmpty()
                        ? ALL_CONSUMER_TYPES : request.getOnlyConsumerTypeList(),
                    request.getOnlyResourceTypeList().isEmpty()
                        ? SYSTEM_RESOURCE_TYPES : request.getOnlyResourceTypeList(),
                    limit);
                break;
            case TENANT:
                // Tenant scope only requires the identifier field to be present. checkTenantExists
                // then raises ENTITY_NOT_FOUND for an unknown tenant before it checks the tenant
                // permission.
                RpcPreconditions.checkArgument(request.hasScopeIdentifier(), "Tenant id not specified.");
                ByteString tenantId = request.getScopeIdentifierBytes();
                checkTenantExists(authorizer, request.getScopeIdentifierBytes());
                topConsumers = accountingStore.getTenantTopConsumers(tenantId,
                    request.getOnlyConsumerTypeList().isEmpty()
                        ? TENANT_CONSUMER_TYPES : request.getOnlyConsumerTypeList(),
                    request.getOnlyResourceTypeList().isEmpty()
                        ? TENANT_RESOURCE_TYPES : request.getOnlyResourceTypeList(),
                    limit);
                break;
            case VOLUME:
                // Volume scope rejects an empty identifier. checkVolumeExists returns false only
                // when the lookup finds no volume; deleted volumes are not filtered there, unlike
                // in isVolumeAccessible.
                RpcPreconditions.checkArgument(!request.getScopeIdentifierBytes().isEmpty(),
                    "No volume UUID specified.");
                if (!checkVolumeExists(authorizer, request.getScopeIdentifierBytes())) {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Volume %s does not exist.", request.getScopeIdentifier());
                }
                topConsumers = accountingStore.getVolumeTopConsumers(request.getScopeIdentifierBytes(),
                    request.getOnlyConsumerTypeList().isEmpty()
                        ? VOLUME_CONSUMER_TYPES : request.getOnlyConsumerTypeList(),
                    request.getOnlyResourceTypeList().isEmpty()
                        ? VOLUME_RESOURCE_TYPES : request.getOnlyResourceTypeList(),
                    limit);
                break;
            default:
                // The check always fails here. The return after it keeps topConsumers definitely
                // assigned for the compiler, which cannot see that checkArgument throws.
                RpcPreconditions.checkArgument(false, "Unsupported scope %s ", request.getScope());
                return;
        }

        ACCOUNTING$GetTopConsumerResponse$Builder response =
            ACCOUNTING$GetTopConsumerResponse.newBuilder();
        // asMap groups every value under its key, so each consumer/resource pair produces one
        // TopConsumer message. That message lists its consumers in the order the multimap holds
        // them.
        for (Map.Entry<TopConsumerKey, ? extends Collection<?>> entry :
            topConsumers.asMap().entrySet()) {
            response.addTopConsumer(
                ACCOUNTING$GetTopConsumerResponse$TopConsumer.newBuilder()
                    .setConsumerType(entry.getKey().getConsumerType())
                    .setResourceType(entry.getKey().getResourceType())
                    .addAllConsumer((Iterable) entry.getValue()));
        }
        call.sendResponse(response.build(), null);
    }

    /**
     * Get accounting info for different entities.
     * This is useful for retrieving multiple requests.
     */
    @Override
    public void getAccounting(ACCOUNTING$GetAccountingRequest request, RpcCall call) {
        database.checkActive();

        // A null authorizer marks a service caller. getEntityUsage, getFailureDomainUsage and the
        // tenant and volume helpers all test for null and skip their permission checks in that
        // case.
        Authorizer authorizer = null;
        if (accessControl.hasUserCredentials(call)) {
            authorizer = accessControl.getAuthorizer(call);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        ACCOUNTING$GetAccountingResponse$Builder response =
            ACCOUNTING$GetAccountingResponse.newBuilder();
        // Entities are answered in request order. A failure-domain entity can add zero or several
        // entries, while every other entity adds exactly one.
        for (ACCOUNTING$Entity entityScope : request.getEntityScopeList()) {
            switch (entityScope.getType()) {
                case FAILURE_DOMAIN:
                    if (authorizer != null) {
                        // This permission is checked here on top of whatever getFailureDomainUsage
                        // checks for the tenant or volume scope.
                        authorizer.checkPermission(Permission.ACCOUNTING_FAILUREDOMAINS_GET);
                    }
                    response.addAllEntityUsage(
                        getFailureDomainUsage(authorizer, entityScope));
                    break;
                default:
                    // Unset tenant and volume ids are passed as null rather than as empty bytes,
                    // so getEntityUsage can tell "not given" apart from a given value.
                    AccountingUsage usage = getEntityUsage(entityScope.getType(),
                        entityScope.hasTenantId() ? entityScope.getTenantIdBytes() : null,
                        entityScope.hasVolumeId() ? entityScope.getVolumeIdBytes() : null,
                        entityScope.getIdentifierBytes(), authorizer);
                    ACCOUNTING$GetAccountingResponse$EntityUsage$Builder usageBuilder =
                        ACCOUNTING$GetAccountingResponse$EntityUsage
                        .newBuilder().setEntity(entityScope);
                    // A null usage still produces an entry that echoes the entity without a usage
                    // field. This covers a missing or inaccessible tenant or volume, or no stored
                    // data, so the caller sees every requested entity answered.
                    if (usage != null) {
                        usageBuilder.setUsage(usage.toProto());
                    }
                    response.addEntityUsage(usageBuilder);
                    break;
            }
        }
        call.sendResponse(response.build(), null);
    }

    private AccountingUsage getEntityUsage(
        ACCOUNTING$Entity$Type entityType, ByteString tenantScope, ByteString volumeScope,
        ByteString identifierBytes, Authorizer authorizer) {
        // Returns null, instead of failing the whole batch, whenever a tenant or volume existence
        // or access helper declines. Missing scopes for user and group entities, and unknown
        // types, are rejected outright.
        AccountingUsage usage = null;
        switch (entityType) {
            case SYSTEM:
                if (authorizer != null) {
                    authorizer.checkPermission(Permission.ACCOUNTING_GET);
                }
                usage = accountingStore.getSystemUsage();
                break;
            case DEVICE:
                if (authorizer != null) {
                    authorizer.checkPermission(Permission.ACCOUNTING_GET);
                }
                // For devices, the identifier holds UUID bytes and is converted with
                // ByteStringUtil.toUuid before the lookup.
                usage = accountingStore.getDeviceUsage(ByteStringUtil.toUuid(identifierBytes));
                break;
            case TENANT:
                // The tenant id field takes precedence over the identifier when both are set, so a
                // tenant entity can be addressed either way.
                ByteString tenantId = tenantScope != null ? tenantScope : identifierBytes;
                if (!isTenantAccessible(authorizer, Permission.ACCOUNTING_GET, tenantId)) {
                    return null;
                }
                usage = accountingStore.getTenantUsage(tenantId);
                break;
            case VOLUME:
                if (!isVolumeAccessible(authorizer, identifierBytes)) {
                    return null;
                }
                usage = accountingStore.getVolumeUsage(identifierBytes);
                break;
            case USER:
                // At least one scope is required. When both are given, the tenant is checked first
                // and the volume then decides the result. For example, with tenant T and volume V,
                // ACCOUNTING_USER_GET is checked on T, V must be accessible, and the usage comes
                // from getVolumeUserUsage(V, id).
                RpcPreconditions.checkArgument(tenantScope != null || volumeScope != null,
                    "Neither tenant not volume scope are specified");
                // User usage requires ACCOUNTING_USER_GET on the tenant, while the group branch
                // below uses ACCOUNTING_GET.
                if (tenantScope != null &&
                    !isTenantAccessible(authorizer, Permission.ACCOUNTING_USER_GET, tenantScope)) {
                    return null;
                }
                // Reaching the tenant lookup with a null volumeScope means tenantScope is
                // non-null, as the precondition above guarantees.
                if (volumeScope == null) {
                    usage = accountingStore.getTenantUserUsage(tenantScope, identifierBytes);
                } else {
                    if (!isVolumeAccessible(authorizer, volumeScope)) {
                        return null;
                    }
                    usage = accountingStore.getVolumeUserUsage(volumeScope, identifierBytes);
                }
                break;
            case GROUP:
                // Group entities follow the same scope rules as users; only the tenant permission
                // differs.
                RpcPreconditions.checkArgument(tenantScope != null || volumeScope != null,
                    "Neither tenant not volume scope are specified");
                if (tenantScope != null &&
                    !isTenantAccessible(authorizer, Permission.ACCOUNTING_GET, tenantScope)) {
                    return null;
                }
                if (volumeScope == null) {
                    usage = accountingStore.getTenantGroupUsage(tenantScope, identifierBytes);
                } else {
                    if (!isVolumeAccessible(authorizer, volumeScope)) {
                        return null;
                    }
                    usage = accountingStore.getVolumeGroupUsage(volumeScope, identifierBytes);
                }
                break;
            case VOLUME_SNAPSHOT:
                // For snapshots, the identifier is the volume id. The store returns usage per
                // snapshot, and only the first value in the map's iteration order is reported; a
                // null or empty map leaves usage null.
                if (!isVolumeAccessible(authorizer, identifierBytes)) {
                    return null;
                }
                Map<?, AccountingUsage> usagePerSnapshot =
                    accountingStore.getSnapshotUsage(identifierBytes);
                if (usagePerSnapshot != null && !usagePerSnapshot.isEmpty()) {
                    usage = usagePerSnapshot.values().iterator().next();
                }
                break;
            default:
                // FAILURE_DOMAIN is handled by the caller and never reaches this method. Any other
                // entity type without a case ends up here.
                throw new UnsupportedOperationException("Unsupported entity type: " +
                    entityType);
        }
        return usage;
    }

    /**
     * Throws if the given tenant doesn't exist, then checks that the authorizer
     * can access it.
     */
    @SneakyThrows
    private void checkTenantExists(Authorizer authorizer, ByteString tenantId) {
        // The tenant id bytes are decoded as UTF-8 for the existence lookup but passed as raw
        // bytes to the permission check. SneakyThrows lets the ENTITY_NOT_FOUND error escape
        // callers that declare no checked exceptions.
        if (!tenants.tenantExists(tenantId.toStringUtf8())) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Tenant %s does not exist",
                tenantId.toStringUtf8());
        }
        if (authorizer != null) {
            authorizer.checkTenantPermission(Permission.ACCOUNTING_GET, tenantId);
        }
    }

    /**
     * This doesn't throw an exception if the tenant doesn't exist. Simply returns false.
     * Otherwise checks that the authorizer has the given permission on the tenant.
     */
    private boolean isTenantAccessible(Authorizer authorizer, Permission permission,
        ByteString tenantId) {
        // An unknown tenant returns false before any permission check, which getEntityUsage turns
        // into an entry without usage.
        if (!tenants.tenantExists(tenantId.toStringUtf8())) {
            return false;
        }
        if (authorizer != null) {
            authorizer.checkTenantPermission(permission, tenantId);
        }
        return true;
    }

    /**
     * Returns false if the volume doesn't exist, otherwise checks that the authorizer
     * can access the volume's tenant.
     */
    private boolean checkVolumeExists(Authorizer authorizer, ByteString volumeUuid) {
        // The volume UUID bytes are decoded as a UTF-8 string, because the volume store is keyed
        // by string.
        final String volumeId = volumeUuid.toStringUtf8();
        DIRDATAMODEL$FilesystemVolume volume = volumes.getVolume(volumeId);
        if (volume == null) {
            return false;
        }
        if (authorizer != null) {
            authorizer.checkTenantPermission(Permission.ACCOUNTING_GET, volume.getTenantIdBytes());
        }
        return true;
    }

    /**
     * Returns true if the volume exists, is not deleted and the authorizer is null
     * or has access to the volume's tenant.
     */
    private boolean isVolumeAccessible(Authorizer authorizer, ByteString volumeUuid) {
        final String volumeId = volumeUuid.toStringUtf8();
        DIRDATAMODEL$FilesystemVolume volume = volumes.getVolume(volumeId);
        // A deleted volume is treated exactly like a missing one.
        if (volume == null || volume.getDeleted()) {
            return false;
        }
        if (authorizer != null) {
            // Uses the boolean hasTenantPermission, so a caller without the tenant permission gets
            // false here, which becomes an entry without usage.
            return authorizer.hasTenantPermission(Permission.ACCOUNTING_GET, volume.getTenantIdBytes());
        } else {
            return true;
        }
    }

    /**
     * Picks one of three sources from the entity's fields. Neither tenant id nor identifier gives
     * the system-wide view; a non-empty identifier gives the volume view even when a tenant id is
     * also set; only a tenant id gives the tenant view. Missing system data yields an empty list,
     * while missing volume or tenant data raises ENTITY_NOT_FOUND.
     */
    @SneakyThrows
    Collection<ACCOUNTING$GetAccountingResponse$EntityUsage> getFailureDomainUsage(
        Authorizer authorizer, ACCOUNTING$Entity entityScope) {
        // The assert only runs with assertions enabled; getAccounting only calls this method for
        // FAILURE_DOMAIN entities.
        assert entityScope.getType().equals(ACCOUNTING$Entity$Type.FAILURE_DOMAIN) :
            "Unsupported entity type: " + entityScope.getType();
        Map<AccountingFailureDomainType, AccountingUsage> failureDomainUsage;
        if (entityScope.getTenantIdBytes().isEmpty() &&
            entityScope.getIdentifierBytes().isEmpty()) {
            if (authorizer != null) {
                authorizer.checkPermission(Permission.ACCOUNTING_GET);
            }
            // The store receives a null tenant for the system-wide view.
            failureDomainUsage = accountingStore.getTenantFailureDomainUsage(null);
            if (failureDomainUsage == null) {
                return Collections.emptyList();
            }
        } else if (!entityScope.getIdentifierBytes().isEmpty()) {
            if (!checkVolumeExists(authorizer, entityScope.getIdentifierBytes())) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s does not exist.", entityScope.getIdentifier());
            }
            failureDomainUsage = accountingStore.getVolumeFailureDomainUsage(entityScope.getIdentifierBytes());
            if (failureDomainUsage == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Failure domain accounting for volume %s not found",
                    entityScope.getIdentifier());
            }
        } else {
            checkTenantExists(authorizer, entityScope.getTenantIdBytes());
            failureDomainUsage = accountingStore.getTenantFailureDomainUsage(entityScope.getTenantIdBytes());
            if (failureDomainUsage == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Failure domain accounting for tenant %s not found",
                    entityScope.getTenantId());
            }
        }

        if (failureDomainUsage == null) {
            return Collections.emptyList();
        }

        Collection<ACCOUNTING$GetAccountingResponse$EntityUsage> result = new ArrayList<>();
        for (Map.Entry<AccountingFailureDomainType, AccountingUsage> entry :
            failureDomainUsage.entrySet()) {
            // Each result starts from a copy of the requested entity. A NONE key leaves
            // failureDomainType unset, and every other key sets it through toFailureDomainType, so
            // a map with NONE and one other key yields two entries that differ only in that field.
            ACCOUNTING$Entity$Builder entityBuilder = entityScope.toBuilder();
            result.add(ACCOUNTING$GetAccountingResponse$EntityUsage.newBuilder()
                .setEntity(
                    entry.getKey() == AccountingFailureDomainType.NONE
                    ? entityBuilder
                    : entityBuilder.setFailureDomainType(
                    entry.getKey().toFailureDomainType()))
                .setUsage(entry.getValue().toProto()).build());
        }
        return result;
    }
}

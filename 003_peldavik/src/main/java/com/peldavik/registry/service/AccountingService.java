/*
 * Serves two accounting RPCs backed by the quota pool database: ranked top consumers within a
 * scope, and raw usage for each requested entity. Both calls first check that the registry
 * database is ready. For callers with management access, each call resolves an access context that
 * the can* helpers check per scope. getAccounting also admits non-management callers through the
 * service-only check and leaves their context null, which every can* helper treats as full access.
 * getTopConsumer fills in default consumer and resource type sets per scope when the request
 * leaves them empty, then groups results by usage key. getAccounting sends failure domain entities
 * to getFailureDomainUsages and all other entities to getUsage.
 */
package com.peldavik.registry.service;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.ACCOUNTING$ConsumerType;
import com.peldavik.proto.ACCOUNTING$Entity;
import com.peldavik.proto.ACCOUNTING$Entity$Type;
import com.peldavik.proto.ACCOUNTING$GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$Builder;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$EntityUsage;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerRequest;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$Consumer;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$TopConsumer;
import com.peldavik.proto.ACCOUNTING$ResourceType;
import com.peldavik.proto.ACCOUNTING$Entity$Builder;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$EntityUsage$Builder;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$Builder;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerResponse$TopConsumer$Builder;
import com.peldavik.proto.ACCOUNTINGServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.accounting.DeviceFileStats;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.FailureDomain;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.registry.database.dao.UsageKey;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

/**
 * Implements access to the per-entity and top consumer accounting.
 */
public class AccountingService extends ACCOUNTINGServiceSkeleton {
  /**
   * Serves both as the upper bound a request may ask for and as the limit used when the request
   * gives zero or less; with the default of 100, asking for 150 is rejected and asking for 0
   * yields up to 100.
   */
  static final IntegerConstant topConsumerLimit =
    new IntegerConstant("registry.accounting.topConsumerLimit", 100);
  // If no ConsumerType is specified return all of the supported types.
  private static final Collection<ACCOUNTING$ConsumerType> allConsumerTypes =
    Collections.unmodifiableCollection(EnumSet.allOf(ACCOUNTING$ConsumerType.class));
  // If no ResourceType is specified return all supported types.
  private static final Collection<ACCOUNTING$ResourceType> allResourceTypes =
    Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ResourceType.VOLUME_COUNT,
        ACCOUNTING$ResourceType.FILE_COUNT, ACCOUNTING$ResourceType.DIRECTORY_COUNT,
        ACCOUNTING$ResourceType.LOGICAL_BYTES, ACCOUNTING$ResourceType.PHYSICAL_BYTES));
  // If no Consumer/ResourceType is specified for a tenant scope return these for the accounting
  private static final Collection<ACCOUNTING$ConsumerType> tenantConsumerTypes =
    Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ConsumerType.USERS,
        ACCOUNTING$ConsumerType.GROUPS, ACCOUNTING$ConsumerType.VOLUMES));
  // If no ResourceType is specified for tenant scopes return these by default
  private static final Collection<ACCOUNTING$ResourceType> tenantResourceTypes =
    Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ResourceType.VOLUME_COUNT,
        ACCOUNTING$ResourceType.FILE_COUNT, ACCOUNTING$ResourceType.DIRECTORY_COUNT,
        ACCOUNTING$ResourceType.LOGICAL_BYTES, ACCOUNTING$ResourceType.PHYSICAL_BYTES));
  // If no consumer/ResourceType is specified for a volume scope return these for the accounting
  private static final Collection<ACCOUNTING$ConsumerType> volumeConsumerTypes =
    Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ConsumerType.USERS,
        ACCOUNTING$ConsumerType.GROUPS, ACCOUNTING$ConsumerType.FAILURE_DOMAINS));
  // If no ResourceType is specified for volume scopes return these by default
  private static final Collection<ACCOUNTING$ResourceType> volumeResourceTypes =
    Collections.unmodifiableCollection(EnumSet.of(ACCOUNTING$ResourceType.FILE_COUNT,
        ACCOUNTING$ResourceType.DIRECTORY_COUNT, ACCOUNTING$ResourceType.LOGICAL_BYTES,
        ACCOUNTING$ResourceType.PHYSICAL_BYTES));

  /**
   * Source of every usage figure and top consumer list this service returns.
   */
  private final QuotaPoolDatabase accountingDb;
  /**
   * Used here only for the readiness check at the start of each RPC.
   */
  private final RegistryDatabase database;
  /**
   * Decides whether a caller has management access and resolves the scope of permissions used by
   * the can* helpers.
   */
  private final RpcAccessControl authorizer;

  public AccountingService(RegistryDatabase database, QuotaPoolDatabase accountingDb,
      RpcAccessControl authorizer) {
    this.accountingDb = accountingDb;
    this.database = database;
    this.authorizer = authorizer;
  }

  /**
   * Callers without management access, and management callers lacking permission for the requested
   * scope, receive an empty response rather than an error; only bad arguments produce errors.
   */
  @Override
  public void getTopConsumer(ACCOUNTING$GetTopConsumerRequest request, RpcCall rpc) throws ErrorResponseException {
    database.checkReady();
    // A limit above the configured maximum is rejected before any lookup; a negative or zero limit
    // passes here and is replaced on the next line.
    RpcChecks.checkArgument(request.getTopConsumerLimit() <= topConsumerLimit.get(),
        "Requesting more than " + topConsumerLimit.get() + " top consumers is not supported");
    // Zero, which is also the proto default when the field is unset, and negative values fall back
    // to the configured limit.
    int limit = request.getTopConsumerLimit() > 0 ? request.getTopConsumerLimit()
        : topConsumerLimit.get();

    Multimap<UsageKey, ACCOUNTING$GetTopConsumerResponse$Consumer> usages = null;
    if (authorizer.hasManagementAccess(rpc)) {
      AccessContext accessContext = authorizer.resolveAccessScope(rpc);
      // Starting from an empty multimap means a failed permission check simply falls through to
      // the empty response below.
      usages = ImmutableMultimap.of();
      switch (request.getScope()) {
        case SYSTEM:
          if (canGetAccounting(accessContext)) {
            usages = accountingDb.getTopConsumers(
                request.getOnlyConsumerTypeList().isEmpty()
                    ? allConsumerTypes
                    : request.getOnlyConsumerTypeList(),
                request.getOnlyResourceTypeList().isEmpty()
                    ? allResourceTypes
                    : request.getOnlyResourceTypeList(),
                limit);
          }
          break;
        case TENANT:
          // Tenant scope requires the identifier field to be present, while the volume case below
          // instead requires non-empty identifier bytes.
          RpcChecks.checkArgument(request.hasScopeIdentifier(), "Tenant id not specified.");
          ByteString tenantId = request.getScopeIdentifierBytes();
          if (canGetTenantAccounting(accessContext, request.getScopeIdentifierBytes())) {
            usages = accountingDb.getTenantTopConsumers(tenantId,
                request.getOnlyConsumerTypeList().isEmpty()
                    ? tenantConsumerTypes
                    : request.getOnlyConsumerTypeList(),
                request.getOnlyResourceTypeList().isEmpty()
                    ? tenantResourceTypes
                    : request.getOnlyResourceTypeList(),
                limit);
          }
          break;
        case VOLUME:
          RpcChecks.checkArgument(!request.getScopeIdentifierBytes().isEmpty(),
              "No volume UUID specified.");
          // The volume permission check looks up the volume's owning tenant, so an unknown volume
          // UUID yields an empty result for management callers.
          if (canGetVolumeAccounting(accessContext, request.getScopeIdentifierBytes())) {
            usages = accountingDb.getVolumeTopConsumers(request.getScopeIdentifierBytes(),
                request.getOnlyConsumerTypeList().isEmpty()
                    ? volumeConsumerTypes
                    : request.getOnlyConsumerTypeList(),
                request.getOnlyResourceTypeList().isEmpty()
                    ? volumeResourceTypes
                    : request.getOnlyResourceTypeList(),
                limit);
          }
          break;
        default:
          // Any scope value other than the three handled above is reported as an argument error;
          // the return keeps the code after the switch from running for it.
          RpcChecks.checkArgument(false, "Unsupported scope %s ", request.getScope());
          return;
      } //switch (request.getScope())
      // Short-circuits to the default instance so an empty result and a denied scope look
      // identical to the caller.
      if (usages.isEmpty()) {
        rpc.sendResponse(ACCOUNTING$GetTopConsumerResponse.getDefaultInstance(), null);
        return;
      }
      ACCOUNTING$GetTopConsumerResponse$Builder response = ACCOUNTING$GetTopConsumerResponse.newBuilder();
      // asMap groups every consumer sharing one UsageKey, a consumer type and resource type pair,
      // into a single TopConsumer entry; for example all USERS by LOGICAL_BYTES consumers become
      // one entry holding up to limit consumers.
      for (Map.Entry< UsageKey, Collection <ACCOUNTING$GetTopConsumerResponse$Consumer>> usage : usages.asMap().entrySet()) {
        ACCOUNTING$GetTopConsumerResponse$TopConsumer$Builder topConsumer = ACCOUNTING$GetTopConsumerResponse$TopConsumer.newBuilder()
            .setConsumerType(usage.getKey().getConsumerType())
            .setResourceType(usage.getKey().getResourceType())
            .addAllConsumer(usage.getValue());
        response.addTopConsumer(topConsumer);
      }
      rpc.sendResponse(response.build(), null);
    } else {
      // Non-management callers get an empty response instead of being rejected.
      rpc.sendResponse(ACCOUNTING$GetTopConsumerResponse.getDefaultInstance(), null);
    }
  }

  /**
   * Each requested entity is answered in request order; unauthorized or unknown entities still
   * appear, just without usage.
   */
  @Override
  public void getAccounting(ACCOUNTING$GetAccountingRequest request, RpcCall rpc) throws ErrorResponseException {
    database.checkReady();

    AccessContext accessContext = null;
    if (authorizer.hasManagementAccess(rpc)) {
      accessContext = authorizer.resolveAccessScope(rpc);
    } else {
      // Non-management callers must pass the service-only check and then keep a null access
      // context, which grants them every scope below.
      ServiceAccessControl.allowOnlyServices(rpc);
    }
    ACCOUNTING$GetAccountingResponse$Builder response = ACCOUNTING$GetAccountingResponse.newBuilder();
    for (ACCOUNTING$Entity entity : request.getEntityScopeList()) {
      // A failure domain entity expands to one response entry per failure domain, or to none when
      // permission is missing or no data exists.
      if (entity.getType() == ACCOUNTING$Entity$Type.FAILURE_DOMAIN) {
        if (canGetFailureDomainAccounting(accessContext)) {
          response.addAllEntityUsage(getFailureDomainUsages(accessContext, entity));
        }
      } else {
        // Unset tenant and volume fields are passed as null so getUsage can distinguish a missing
        // scope from a present one.
        DeviceFileStats usage = getUsage(entity.getType(),
            entity.hasTenantId() ? entity.getTenantIdBytes() : null,
            entity.hasVolumeId() ? entity.getVolumeIdBytes() : null,
            entity.getIdentifierBytes(), accessContext);
        ACCOUNTING$GetAccountingResponse$EntityUsage$Builder entityUsage = ACCOUNTING$GetAccountingResponse$EntityUsage.newBuilder()
            .setEntity(entity);
        // A null usage means permission was denied or the database had no data; the entity is
        // echoed either way.
        if (usage != null) {
          entityUsage.setUsage(usage.toProto());
        }
        response.addEntityUsage(entityUsage);
      }
    }
    rpc.sendResponse(response.build(), null);
  }

  /**
   * Dispatches on entity type to the matching database lookup after the scope's permission check;
   * returns null when a check fails, when the database has no data, or for any type not listed
   * here.
   */
  private DeviceFileStats getUsage(ACCOUNTING$Entity$Type type, ByteString tenant, ByteString volume,
      ByteString identifier, AccessContext accessContext) {
    assert (type != ACCOUNTING$Entity$Type.FAILURE_DOMAIN) : "use getFailureDomainUsagesInBulk() instead";
    DeviceFileStats usage = null;
    if (type == ACCOUNTING$Entity$Type.SYSTEM) {
      if (canGetAccounting(accessContext)) {
        usage = accountingDb.getSystemUsage();
      }
    } else if (type == ACCOUNTING$Entity$Type.DEVICE) {
      if (canGetAccounting(accessContext)) {
        // Device entities carry their numeric device id encoded in the identifier bytes, parsed
        // here as a long.
        usage = accountingDb.getDeviceUsage(ByteStringUtil.parseLong(identifier));
      }
    } else if (type == ACCOUNTING$Entity$Type.TENANT) {
      // A tenant entity may name the tenant in either field; the dedicated tenant field wins when
      // set.
      ByteString resolvedTenantId = tenant != null ? tenant : identifier;
      if (canGetTenantAccounting(accessContext, resolvedTenantId)) {
        usage = accountingDb.getTenantUsage(resolvedTenantId);
      }
    } else if (type == ACCOUNTING$Entity$Type.VOLUME) {
      if (canGetVolumeAccounting(accessContext, identifier)) {
        usage = accountingDb.getVolumeUsage(identifier);
      }
    } else if (type == ACCOUNTING$Entity$Type.VOLUME_SNAPSHOT) {
      if (canGetVolumeAccounting(accessContext, identifier)) {
        Map<ByteString, DeviceFileStats> snapshots = accountingDb.getSnapshotUsages(identifier);
        if (snapshots != null && !snapshots.isEmpty()) {
          // Only the first entry the snapshot map yields is reported as this entity's usage.
          usage = snapshots.values().iterator().next();
        }
      }
    } else if (type == ACCOUNTING$Entity$Type.USER) {
      // User usage is only defined within a tenant or a volume, so at least one of them must be
      // given.
      RpcChecks.checkArgument(tenant != null || volume != null, "Neither tenant nor volume scope are specified");
      // With no tenant, the tenant check is skipped and the volume check below decides; with both
      // given, both checks must pass. User lookups check the user-specific tenant permission.
      if (tenant == null || canGetUserAccounting(accessContext, tenant)) {
        if (volume == null) {
          usage = accountingDb.getTenantUserUsage(tenant, identifier);
        } else {
          if (canGetVolumeAccounting(accessContext, volume)) {
            usage = accountingDb.getVolumeUserUsage(volume, identifier);
          }
        }
      }
    } else if (type == ACCOUNTING$Entity$Type.GROUP) {
      RpcChecks.checkArgument(tenant != null || volume != null, "Neither tenant nor volume scope are specified");
      // Same scoping as users, except the tenant check uses the general accounting permission
      // instead of the user permission.
      if (tenant == null || canGetTenantAccounting(accessContext, tenant)) {
        if (volume == null) {
          usage = accountingDb.getTenantGroupUsage(tenant, identifier);
        } else {
          if (canGetVolumeAccounting(accessContext, volume)) {
            usage = accountingDb.getVolumeGroupUsage(volume, identifier);
          }
        }
      }
    }
    return usage;
  }

  @SneakyThrows
  Collection<ACCOUNTING$GetAccountingResponse$EntityUsage> getFailureDomainUsages(AccessContext accessContext, ACCOUNTING$Entity request) {
    assert (request.getType() == ACCOUNTING$Entity$Type.FAILURE_DOMAIN) : "Unsupported entity type: " + request.getType();
    Map<FailureDomain, DeviceFileStats> usages = null;
    if (request.getTenantIdBytes().isEmpty() && request.getIdentifierBytes().isEmpty()) {
      if (canGetAccounting(accessContext)) {
        usages = accountingDb.getFailureDomainUsages(null);
      }
    } else if (!request.getIdentifierBytes().isEmpty()) {
      if (canGetVolumeAccounting(accessContext, request.getIdentifierBytes())) {
        usages = accountingDb.getVolumeFailureDomainUsages(request.getIdentifierBytes());
      }
    } else {
      if (canGetTenantAccounting(accessContext, request.getTenantIdBytes())) {
        usages = accountingDb.getFailureDomainUsages(request.getTenantIdBytes());
        if (usages == null) {
          throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
              "Failure domain accounting for tenant %s not found", request.getTenantId());
        }
      }
    }
    if (usages == null || usages.isEmpty()) {
      return Collections.emptyList();
    }

    Collection<ACCOUNTING$GetAccountingResponse$EntityUsage> responses = new ArrayList<>(usages.size());
    // setEntity with a builder builds the message at call time, so this one builder can be reused
    // with its failure domain type overwritten on each pass and still give each entry its own
    // entity.
    ACCOUNTING$Entity$Builder baseEntityReq = request.toBuilder();
    for (Map.Entry<FailureDomain, DeviceFileStats> usage : usages.entrySet()) {
      responses.add(ACCOUNTING$GetAccountingResponse$EntityUsage.newBuilder()
          .setEntity(
              usage.getKey() == FailureDomain.NONE ? request.toBuilder() : baseEntityReq
                  .setFailureDomainType(usage.getKey().toFailureDomainType()))
          .setUsage(usage.getValue().toProto()).build());
    }
    return responses;
  }

  /**
   * A null context belongs to a service caller and is always allowed; otherwise the global
   * accounting permission is required.
   */
  private boolean canGetAccounting(AccessContext accessContext) {
    return accessContext == null || accessContext.hasPermission(Permission.ACCOUNTING_GET);
  }

  private boolean canGetFailureDomainAccounting(AccessContext accessContext) {
    return accessContext == null || accessContext.hasPermission(Permission.ACCOUNTING_FAILUREDOMAINS_GET);
  }

  /**
   * Tenant-scoped form of the accounting permission check.
   */
  private boolean canGetTenantAccounting(AccessContext accessContext, ByteString tenantId) {
    return accessContext == null || accessContext.isAuthorized(Permission.ACCOUNTING_GET, tenantId);
  }

  private boolean canGetUserAccounting(AccessContext accessContext, ByteString tenantId) {
    return accessContext == null || accessContext.isAuthorized(Permission.ACCOUNTING_USER_GET, tenantId);
  }

  /**
   * Volume access is judged by the tenant that owns the volume in the current system state;
   * service callers pass without a lookup, while management callers are denied for unknown
   * volumes.
   */
  private boolean canGetVolumeAccounting(AccessContext accessContext, ByteString volumeUuid) {
    if (accessContext == null) {
      return true;
    }
    // The volume UUID bytes are read as a UTF-8 string key for the system state lookup.
    String volumeUuidString = volumeUuid.toStringUtf8();
    Volume volumeState = SystemStateProvider.getState().getVolume(volumeUuidString);
    if (volumeState == null) {
      return false;
    }
    return accessContext.isAuthorized(Permission.ACCOUNTING_GET, volumeState.getTenantIdBytes());
  }

}

/*
 * Serves the tenant RPCs: creating or updating, deleting, listing and resolving tenants, and
 * subscribing to tenant event streams. The create/update, delete and list handlers first resolve
 * the caller's AccessContext from the call and check a tenant permission. Writes go through
 * TenantManager in a transaction that is committed before the response is sent. Creating a tenant
 * also stores its on-create labels in the same transaction, and deleting one also removes its
 * SYSTEM/TENANT labels and its quota pool.
 */
package com.peldavik.registry.service;

import com.google.common.base.Strings;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Builder;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.TENANT$DeleteTenantRequest;
import com.peldavik.proto.TENANT$DeleteTenantResponse;
import com.peldavik.proto.TENANT$GetTenantsRequest;
import com.peldavik.proto.TENANT$GetTenantsResponse;
import com.peldavik.proto.TENANT$GetTenantsResponse$Builder;
import com.peldavik.proto.TENANT$ResolveTenantNameRequest;
import com.peldavik.proto.TENANT$ResolveTenantNameResponse;
import com.peldavik.proto.TENANT$SetTenantRequest;
import com.peldavik.proto.TENANT$SetTenantResponse;
import com.peldavik.proto.TENANT$StreamTenantEventsRequest;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.proto.TENANTServiceSkeleton;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.registry.streaming.TenantStream;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;
import lombok.SneakyThrows;

import java.util.List;

public class TenantService extends TENANTServiceSkeleton {
  /**
   * Shared builder preset to the SYSTEM namespace and TENANT entity type; setTenant sets entity
   * id, name bytes and value bytes on it for each label before building.
   */
  private static final DIRDATAMODEL$StoredLabel$Builder tenantLabelTemplate = DIRDATAMODEL$StoredLabel.newBuilder()
      .setNamespace(DIRDATAMODEL$StoredLabel$Namespace.SYSTEM).setEntityType(DIRDATAMODEL$StoredLabel$EntityType.TENANT)
      .setValue("-");

  private final TenantManager tenantTable;
  private final LabelStore labelTable;
  private final QuotaPoolDao quotaEntityNames;
  /**
   * Registry database whose readiness is checked before a new tenant event subscription is made.
   */
  private final RegistryDatabase eventStreams;
  private final TenantStream streamService;
  private final RpcAccessControl requestContexts;

  public TenantService(TenantManager tenantTable, LabelStore labelTable, QuotaPoolDao quotaEntityNames,
      RegistryDatabase eventStreams, TenantStream streamService,
      RpcAccessControl requestContexts) {
    this.tenantTable = tenantTable;
    this.labelTable = labelTable;
    this.quotaEntityNames = quotaEntityNames;
    this.eventStreams = eventStreams;
    this.streamService = streamService;
    this.requestContexts = requestContexts;
  }

  /**
   * Creates or updates one tenant inside a single TenantManager transaction, generating an id when
   * the converted configuration has none. Because the method is synchronized, concurrent calls on
   * this instance pass through the license count check and the save one at a time.
   */
  @Override
  public synchronized void setTenant(TENANT$SetTenantRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    TENANTDATAMODEL$TenantDomainConfiguration configuration =
        TenantConverter.toDomainConfiguration(request.getTenant());
    try (DatabaseTransaction transaction = tenantTable.openTransaction()) {
      String tenantId = configuration.hasTenantId() ? configuration.getTenantId() :
        tenantTable.generateTenantId(configuration, transaction);
      // License gate. It passes when the id already exists (an update), when multi-tenancy is
      // licensed, or when no tenant exists yet. Example: with one tenant stored and multi-tenancy
      // off, a request with a new or generated id fails here.
      RpcChecks.checkState(tenantTable.tenantIdExists(tenantId, transaction) ||
          FeatureConstants.FEATURE_MULTI_TENANCY.isEnabled() ||
          tenantTable.getTenantCount() == 0, "Your license is restricted to a single tenant");
      // Writes the id back into the configuration, so a generated id is saved with the tenant.
      configuration = configuration.toBuilder().setTenantId(tenantId).build();
      boolean onCreate = false;
      // Takes the update path only when the request itself named an existing id. A request naming
      // an unknown id is created under that id and needs the global TENANT_CREATE. An update needs
      // TENANT_UPDATE on that specific tenant.
      if (!ByteStringUtil.isNullOrEmpty(request.getTenant().getTenantIdBytes()) &&
         tenantTable.tenantIdExists(request.getTenant().getTenantId(), transaction)) {
        accessContext.checkPermissionOn(Permission.TENANT_UPDATE, request.getTenant().getTenantIdBytes());
      } else {
        accessContext.checkPermission(Permission.TENANT_CREATE);
        onCreate = true;
      }
      if (onCreate) {
        // On-create labels are stored only for new tenants; an update ignores them.
        for (LABEL$Label label : request.getOnCreateLabelList()) {
          DIRDATAMODEL$StoredLabel storedLabel = tenantLabelTemplate.setEntityId(tenantId)
              .setNameBytes(label.getNameBytes()).setValueBytes(label.getValueBytes()).build();
          labelTable.save(storedLabel, transaction);
        }
      }
      // Labels and tenant are committed together, and the response carries the final id, whether
      // given or generated.
      tenantTable.saveTenant(accessContext.getUserNameBytes(), true, tenantId, configuration, transaction);
      transaction.commit();
      call.sendResponse(TENANT$SetTenantResponse.newBuilder().setTenantId(tenantId).build(), null);
    }
  }

  /**
   * Deletes a tenant together with its labels and quota pool in one snapshot transaction. The
   * response is sent only after that transaction is closed.
   */
  @Override
  public void deleteTenant(TENANT$DeleteTenantRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    accessContext.checkPermission(Permission.TENANT_DELETE);

    try (com.peldavik.d.model.DatabaseTransaction snapshotTransaction = SystemStateProvider.getSnapshot()) {
      // With a tenant count of 1 this fails before anything is removed.
      RpcChecks.checkState(tenantTable.getTenantCount() > 1, "Refusing to delete the last tenant");
      tenantTable.deleteTenant(accessContext.getUserNameBytes(), request.getTenantId(),
          snapshotTransaction.registryTransaction());
      snapshotTransaction.deleteLabels(
          DIRDATAMODEL$StoredLabel$Namespace.SYSTEM, DIRDATAMODEL$StoredLabel$EntityType.TENANT, request.getTenantId());
      String quotaPoolName = quotaEntityNames.getQuotaPoolName(QUOTADATAMODEL$ConsumingEntity.newBuilder()
          .setType(QUOTADATAMODEL$ConsumingEntity$Type.TENANT).setIdentifier(request.getTenantId()).build(),
          snapshotTransaction.registryTransaction());
      // When no pool name comes back (null or empty), there is no pool to delete.
      if (!Strings.isNullOrEmpty(quotaPoolName)) {
        quotaEntityNames.delete(quotaPoolName, snapshotTransaction);
      }
      snapshotTransaction.commit();
    }
    call.sendResponse(TENANT$DeleteTenantResponse.getDefaultInstance(), null);
  }

  /**
   * Tenants the caller lacks TENANT_GET on are dropped without error, so the response may list
   * fewer tenants than were asked for.
   */
  @Override
  public void getTenants(TENANT$GetTenantsRequest request, RpcCall call) {
    AccessContext accessContext = requestContexts.resolveAccessScope(call);
    TENANT$GetTenantsResponse$Builder builder = TENANT$GetTenantsResponse.newBuilder();
    List<TENANTDATAMODEL$TenantDomainConfiguration> tenants = tenantTable.getTenants(request.getTenantIdList());
    for (TENANTDATAMODEL$TenantDomainConfiguration tenant : tenants) {
      if (!accessContext.isPermittedOn(Permission.TENANT_GET, tenant.getTenantIdBytes())) {
        continue;
      }
      builder.addTenant(TenantConverter.toProtoTenant(tenant));
    }
    call.sendResponse(builder.build(), null);
  }

  @SneakyThrows
  @Override
  public void resolveTenantName(TENANT$ResolveTenantNameRequest request, RpcCall call) {
    TENANTDATAMODEL$TenantDomainConfiguration configuration = null;
    if (!Strings.isNullOrEmpty(request.getTenantName())) {
      configuration = tenantTable.getTenantByName(request.getTenantName());
    } else if (!Strings.isNullOrEmpty(request.getTenantId())) {
      configuration = tenantTable.getTenant(request.getTenantId());
    }
    if ( configuration != null) {
      call.sendResponse(TENANT$ResolveTenantNameResponse.newBuilder()
      .setTenantNameBytes(configuration.getNameBytes()).setTenantIdBytes(configuration.getTenantIdBytes()).build(), null);
    } else {
      throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
        "Tenant " + request.getTenantName() + " does not exist");
    }
  }

  /**
   * The readiness check runs before the call is subscribed under the request's stream id.
   */
  @Override
  public void streamTenantEvents(TENANT$StreamTenantEventsRequest request, RpcCall call) throws ErrorResponseException {
    eventStreams.checkReady();
    streamService.subscribe(request.getStreamId(), call);
  }
}

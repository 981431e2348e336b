/*
 * Serves the quota RPCs on top of QuotaManager, the pool store and the volume store. Usage queries
 * check and complete the requested entities, fetch usage through the manager, then filter it for
 * the caller. Management callers are filtered by the permissions of their resolved access scope.
 * Service callers are filtered by the user, groups and tenant in their delegation credentials.
 * Pool listing visits every stored pool with a QuotaPoolCollector, and out-of-quota streaming
 * hands the call to the enforcement stream after a service-only check.
 */
package com.peldavik.registry.service;

import com.peldavik.foundation.ErrorResponseException;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.QUOTA$GetQuotaPoolsRequest;
import com.peldavik.proto.QUOTA$GetQuotaPoolsResponse;
import com.peldavik.proto.QUOTA$GetQuotaPoolsResponse$Builder;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageResponse;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageResponse$Builder;
import com.peldavik.proto.QUOTA$StreamOutOfQuotaEntitiesRequest;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTAServiceSkeleton;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.streaming.QuotaEnforcementStream;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements quota service RPCs.
 */
public class QuotaServiceImpl extends QUOTAServiceSkeleton {

  private final QuotaManager quotaManager;

  private final RegistryDatabase registryDatabase;

  /**
   * Holds the subscriptions opened by streamOutOfQuotaEntities.
   */
  private final QuotaEnforcementStream outOfQuotaStreamer;

  private final QuotaPoolDao quotaPoolStore;

  private final VolumeStore volumeStore;

  /**
   * Decides whether a call has management access and resolves its access scope; calls without that
   * access take the service or delegation path.
   */
  private final RpcAccessControl authenticator;

  public QuotaServiceImpl(RegistryDatabase registryDatabase, QuotaManager quotaManager,
      QuotaEnforcementStream streamManager, QuotaPoolDao quotaPoolStore, VolumeStore volumeStore,
      RpcAccessControl authenticator) {
    this.registryDatabase = registryDatabase;
    this.quotaManager = quotaManager;
    this.outOfQuotaStreamer = streamManager;
    this.quotaPoolStore = quotaPoolStore;
    this.volumeStore = volumeStore;
    this.authenticator = authenticator;
  }

  @Override
  public void getQuotaResourceUsage(QUOTA$GetQuotaResourceUsageRequest req, RpcCall rctx) throws ErrorResponseException {
    // Runs the registry readiness check before any entity is checked or read.
    registryDatabase.checkReady();
    List entities = new ArrayList();
    for (QUOTADATAMODEL$ConsumingEntity e : req.getOnlyEntityList()) {
      // Each filter entity must name a type; SYSTEM is the only type allowed without an
      // identifier, and USER and GROUP also need a tenant id.
      RpcChecks.checkArgument(e.hasType(), "Missing entity type for entity %s", e);
      RpcChecks.checkArgument(!e.getIdentifier().isEmpty() || e.getType()
              == QUOTADATAMODEL$ConsumingEntity$Type.SYSTEM,
          "Missing entity identifier for entity %s", e);
      RpcChecks.checkArgument(!e.getTenantId().isEmpty() || (e.getType()
              != QUOTADATAMODEL$ConsumingEntity$Type.USER
              && e.getType()
              != QUOTADATAMODEL$ConsumingEntity$Type.GROUP),
          "Missing tenant_id namespace for entity %s", e);
      // A VOLUME without a tenant id gets its volume's tenant filled in before the lookup; if the
      // volume does not exist, the whole request fails.
      if(e.getType() == QUOTADATAMODEL$ConsumingEntity$Type.VOLUME && e.getTenantIdBytes().isEmpty()) {
        // Resolve the tenant id from the volume
        DIRDATAMODEL$FilesystemVolume vol = volumeStore.getVolume(e.getIdentifier());
        RpcChecks.checkNotNull(vol, "Volume %s does not exist", e.getIdentifier());
        ByteString tenantId = vol.getTenantIdBytes();
        entities.add(e.toBuilder().setTenantIdBytes(tenantId).build());
      } else {
        entities.add(e);
      }
    }
    // The sets drop duplicate entities and units; an absent only_tenant_id is passed as null.
    Collection result = quotaManager.loadEntities(Sets.newHashSet(entities),
        Sets.newHashSet(req.getOnlyResourceUnitList()),
        req.hasOnlyTenantId() ? req.getOnlyTenantIdBytes() : null);
    QUOTA$GetQuotaResourceUsageResponse resp;
    // Usage is loaded before the caller is classified, so both response builders filter the same
    // result.
    if (authenticator.hasManagementAccess(rctx)) {
      resp = buildUsageResponse(req, authenticator.resolveAccessScope(rctx), result);
    } else {
      // A caller without management access must be a service delegating for a user, and the
      // credentials must carry both a username and a tenant domain; any missing piece rejects the
      // call.
      RpcChecks.checkAllowed(rctx.getClientIdentity().isService(),
          "Only delegation from Metadata service allowed");
      RpcChecks.checkAllowed(rctx.getDelegationCredentials() != null, "Missing delegation credentials");
      RpcChecks.checkAllowed(!ByteStringUtil.isNullOrEmpty(rctx.getDelegationCredentials().getUsernameBytes()),
          "Delegation credentials without username");
      RpcChecks.checkAllowed(!ByteStringUtil.isNullOrEmpty(rctx.getDelegationCredentials().getTenantDomainBytes()),
          "Delegation credentials without tenant id");
      resp = buildDelegatedUsageResponse(req, rctx.getDelegationCredentials(), result);
    }
    rctx.sendResponse(resp, null);
  }

  /**
   * Checks entries one by one and keeps only those whose consuming entity the principal may see,
   * so a response can hold just part of what was queried.
   */
  QUOTA$GetQuotaResourceUsageResponse buildUsageResponse(
      QUOTA$GetQuotaResourceUsageRequest req,
      AccessContext principal, Collection result) {
    QUOTA$GetQuotaResourceUsageResponse$Builder resp;
    resp = QUOTA$GetQuotaResourceUsageResponse.newBuilder();
    for (QUOTADATAMODEL$QuotaResourceUsage usage : (Collection<QUOTADATAMODEL$QuotaResourceUsage>) result) {
      switch(usage.getConsumingEntity().getType()) {
        // System-wide and failure-domain usage needs QUOTA_GET without tenant scope.
        case SYSTEM: // fall-through
        case FAILURE_DOMAIN:
          if (principal.hasPermission(Permission.QUOTA_GET)) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case TENANT:
          if (principal.isAuthorized(Permission.QUOTA_GET, usage.getConsumingEntity().getIdentifierBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case VOLUME:
          // Access follows the volume's current tenant; if the volume no longer exists, the whole
          // response fails instead of skipping the entry.
          DIRDATAMODEL$FilesystemVolume vol = volumeStore.getVolume(usage.getConsumingEntity().getIdentifier());
          RpcChecks.checkNotNull(vol, "Volume %s does not exist", usage.getConsumingEntity().getIdentifier());
          ByteString tenantId = vol.getTenantIdBytes();
          if (principal.isAuthorized(Permission.QUOTA_GET, tenantId)) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case USER:
          // Users may see their own usage; QUOTA_GET on the tenant allows seeing any user's usage.
          if ((usage.getConsumingEntity().getIdentifierBytes().equals(principal.getUserNameBytes())
                  && principal.isAuthorized(Permission.QUOTA_USER_GET, usage.getConsumingEntity().getTenantIdBytes()))
                  || principal.isAuthorized(Permission.QUOTA_GET, usage.getConsumingEntity().getTenantIdBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case GROUP:
          // Groups follow the user rule: membership in the group plus QUOTA_USER_GET on its
          // tenant, or QUOTA_GET on the tenant.
          if ((principal.getGroupNames().contains(usage.getConsumingEntity().getIdentifierBytes())
                  && principal.isAuthorized(Permission.QUOTA_USER_GET, usage.getConsumingEntity().getTenantIdBytes()))
                  || principal.isAuthorized(Permission.QUOTA_GET, usage.getConsumingEntity().getTenantIdBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        default:
          // Entity types outside the cases above trip the assertion; with assertions disabled,
          // they are added without a permission check.
          assert false : usage;
          resp.addQuotaResourceUsage(usage);
      }
    }
    return resp.build();
  }

  /**
   * Filters by the delegation credentials alone: every entry must belong to their tenant domain,
   * and user or group entries must also match the username or one of the groups.
   */
  QUOTA$GetQuotaResourceUsageResponse buildDelegatedUsageResponse(
      QUOTA$GetQuotaResourceUsageRequest req, RPC$UserCredentials delegationCreds, Collection result) {
    QUOTA$GetQuotaResourceUsageResponse$Builder resp;
    resp = QUOTA$GetQuotaResourceUsageResponse.newBuilder();

    for (QUOTADATAMODEL$QuotaResourceUsage usage : (Collection<QUOTADATAMODEL$QuotaResourceUsage>) result) {
      switch(usage.getConsumingEntity().getType()) {
        case SYSTEM:
          // fall-through
        case FAILURE_DOMAIN:
          // System-wide usage is not shown to delegated users
          continue;
        case TENANT:
          if (usage.getConsumingEntity().getIdentifierBytes().equals(delegationCreds.getTenantDomainBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case VOLUME:
          DIRDATAMODEL$FilesystemVolume vol = volumeStore.getVolume(usage.getConsumingEntity().getIdentifier());
          RpcChecks.checkNotNull(vol, "Volume %s does not exist", usage.getConsumingEntity().getIdentifier());
          if (vol.getTenantIdBytes().equals(delegationCreds.getTenantDomainBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case USER:
          if (usage.getConsumingEntity().getIdentifierBytes().equals(delegationCreds.getUsernameBytes())
              && usage.getConsumingEntity().getTenantIdBytes()
                  .equals(delegationCreds.getTenantDomainBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        case GROUP:
          // Groups are compared as strings against the credential group list, while users and
          // tenants are compared as bytes.
          if (delegationCreds.getGroupsList()
                  .contains(usage.getConsumingEntity().getIdentifier())
              && usage.getConsumingEntity().getTenantIdBytes()
                  .equals(delegationCreds.getTenantDomainBytes())) {
            resp.addQuotaResourceUsage(usage);
          }
          continue;
        default:
          assert false : usage;
          resp.addQuotaResourceUsage(usage);
      }
    }
    return resp.build();
  }

  @Override
  public void getQuotaPools(QUOTA$GetQuotaPoolsRequest req, RpcCall rctx) {
    // If null is used as the parameter for the handler, all pools are returned.
    AccessContext pr = null;
    // Management callers get a scoped principal; any other caller must pass the service-only check
    // and keeps the null principal.
    if (authenticator.hasManagementAccess(rctx)) {
      pr = authenticator.resolveAccessScope(rctx);
    } else {
      ServiceAccessControl.allowOnlyServices(rctx);
    }

    final AccessContext principal = pr;
    final QUOTA$GetQuotaPoolsResponse$Builder responseBuilder = QUOTA$GetQuotaPoolsResponse.newBuilder();
    // The collector appends to responseBuilder as the store visits each pool, so the response is
    // complete once visitAll returns.
    quotaPoolStore.visitAll(new QuotaPoolCollector(this, principal, responseBuilder));

    rctx.sendResponse(responseBuilder.build(), null);
  }

  @Override
  public void streamOutOfQuotaEntities(QUOTA$StreamOutOfQuotaEntitiesRequest req, RpcCall rctx) throws ErrorResponseException {
    // Access is checked before readiness.
    ServiceAccessControl.allowOnlyServices(rctx);
    registryDatabase.checkReady();
    // No response is sent here; the call is handed to the streamer under the request's stream id.
    outOfQuotaStreamer.subscribe(req.getStreamId(), rctx);
  }

}

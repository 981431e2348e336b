/*
 * A visitor for the pool store that copies each visited quota pool, stamped with its id, into a
 * shared GetQuotaPoolsResponse builder, keeping only the pools the principal may read.
 */
package com.peldavik.registry.service;

import com.google.protobuf.Message;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.proto.QUOTA$GetQuotaPoolsResponse$Builder;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Collects the quota pools visible to the caller.
 */
class QuotaPoolCollector implements RecordVisitor {

  final AccessContext principal;

  final QUOTA$GetQuotaPoolsResponse$Builder responseBuilder;

  final QuotaServiceImpl service;

  QuotaPoolCollector(QuotaServiceImpl service, AccessContext principal,
      QUOTA$GetQuotaPoolsResponse$Builder responseBuilder) {
    this.service = service;
    this.principal = principal;
    this.responseBuilder = responseBuilder;
  }

  public boolean addVisiblePool(String id, QUOTADATAMODEL$QuotaPool pool) {
    // A null principal adds every pool; otherwise QUOTA_GET must hold on the tenant of the pool's
    // assigned entity.
    if (principal == null) {
      // Service callers see all pools.
      responseBuilder.addQuotaPool(pool.toBuilder().setQuotaPoolId(id));
    } else if (principal.isAuthorized(Permission.QUOTA_GET, pool.getAssignedEntity().getTenantIdBytes())) {
      responseBuilder.addQuotaPool(pool.toBuilder().setQuotaPoolId(id));
    }
    // Returns false for every pool, whether or not it was added.
    return false;
  }

  @Override
  public boolean visit(String poolIdStr, Message msg) {
    QUOTADATAMODEL$QuotaPool pool = (QUOTADATAMODEL$QuotaPool) msg;
    return addVisiblePool(poolIdStr, pool);
  }
}

/*
 * Answers a metadata query RPC for one volume with a single batch of results. runQuery first
 * builds an access filter for the caller, which is null when the caller may query all metadata. It
 * then picks an index iterator by the requested index and a processor by the requested builtin
 * processor, and lets the iterator drive the processor. The processor fills the response, and the
 * continuation cursor, service UUID and progress figures are added before the response is sent on
 * the call.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.access.QueryOrigin;
import com.peldavik.metadata.access.UserAccessFilter;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProgress;
import com.peldavik.proto.MRCQUERYRUNNER$QueryRequest;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;
import com.peldavik.proto.MRCQUERYRUNNERServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.RPC$UserCredentials$Builder;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

public class MetadataQueryService extends MRCQUERYRUNNERServiceSkeleton {

  /**
   * Shared with every iterator and also used to look up the volume's tenant domain and open a
   * session while the access filter is built.
   */
  private final VolumeManager store;
  private final RpcAccessControl permissionManager;
  private final ServiceUuid serviceUuid;

  public MetadataQueryService(
      VolumeManager store, RpcAccessControl permissionManager, ServiceUuid serviceUuid) {
    this.store = store;
    this.permissionManager = permissionManager;
    this.serviceUuid = serviceUuid;
  }

  @Override
  public void runQuery(MRCQUERYRUNNER$QueryRequest request, RpcCall call)
      throws ErrorResponseException, PBRPCException {

    // A null filter means the caller holds QUERY_METADATA_ALL for the volume's tenant domain; the
    // switch below relies on that meaning.
    UserAccessFilter accessContext = buildAccessFilter(request, call);
    final IndexIterator iterator;
    // Only FILE_ERROR_INDEX clears this, so every other index also needs the query engine license
    // feature.
    boolean requiresQueryEngine = true;
    switch (request.getIndex()) {
      case DIRECTORY_TREE_INDEX:
        iterator = new PathQueryResolver(store, accessContext);
        break;
      case FILE_ERROR_INDEX:
        iterator = new FileErrorScanner(store);
        requiresQueryEngine = false;
        break;
      case FILE_ID_INDEX:
        // Passes only for a null filter, so only callers with full query permission can walk every
        // file ID; others get an argument error.
        RpcChecks.checkArgument(
            accessContext == null, "Unpriviledged users may not iterate all files");
        iterator = new FileIdIterator(store);
        break;
      case DYNAMIC_FILE_METADATA_INDEX:
        RpcChecks.checkArgument(
            accessContext == null, "Unpriviledged users may not iterate all files");
        iterator = new DynamicFileMetadataScanner(store);
        break;
      default:
        throw new ErrorResponseException(
            RPC$ErrorType.NOT_IMPLEMENTED,
            "Not implemented: iterator for %s, update metadata services",
            request.getIndex());
    }
    // Checked after the index switch, so an unsupported index is reported as not implemented
    // before any license error.
    if (requiresQueryEngine && !FeatureConstants.FEATURE_QUERY_ENGINE.isEnabled()) {
      throw new PBRPCException(RPC$ErrorType.ACCESS_DENIED,
          "The File Query Engine is not enabled for the configured license");
    }

    PathResolver pathResolver = new PathResolver();
    // One instance backs both table processors and the filter matcher, so all of them resolve
    // properties through the same PathResolver.
    final FileQueryProperties queryProperties = new FileQueryProperties(pathResolver);
    QueryProcessor processor;
    switch (request.getQueryProcessor().getBuiltinProcessor()) {
      case FILEMETADATA_TO_FILE_TABLE:
        processor =
            new FileTableProcessor(
                queryProperties,
                request.getQueryProcessor().getSelectPropertyList(),
                request.getQueryProcessor().getSelectPropertyNameList());
        break;
      case FILEMETADATA_TO_FILE_GROUP_AGGREGATES:
        processor =
            new FileGroupAggregateProcessor(
                queryProperties,
                request.getQueryProcessor().getSelectPropertyList(),
                request.getQueryProcessor().getSelectPropertyNameList(),
                request.getQueryProcessor().getAggregationFunctionNameList());
        break;
      case FILEMETADATA_TO_FILEINDEXER_DATACUBE:
        // Unlike the two table processors, this one gets no select properties or aggregation
        // functions from the request.
        processor = new DatacubeProcessor();
        break;
      default:
        throw new ErrorResponseException(
            RPC$ErrorType.NOT_IMPLEMENTED,
            "Processor %s not implemented, update metadata services",
            request.getQueryProcessor());
    }

    QueryFilterMatcher filterMatcher =
        new QueryFilterMatcher(request.getQueryFilter(), queryProperties);

    // The request filter reaches the iterator twice: here through applyFilter, and in iterate
    // through filterMatcher.
    iterator.applyFilter(request.getQueryFilter());

    // The elapsed time taken below is read after fillResponse and countEntries, so it covers those
    // calls as well as iterate.
    long processingStartTime = TimeSync.getMillis();
    BatchResult result =
        iterator.iterate(
            processor,
            filterMatcher,
            request.getVolumeUuidBytes(),
            request.getBatchSize(),
            request.getContinuationCursor());

    MRCQUERYRUNNER$QueryResponse$Builder builder = MRCQUERYRUNNER$QueryResponse.newBuilder();
    processor.fillResponse(builder);

    // A cursor is written only when the iterator returns one; the request's cursor is never echoed
    // back.
    if (result.continuationCursor != null) {
      builder.setContinuationCursor(result.continuationCursor);
    }
    builder.setServiceUuid(serviceUuid.toString());
    final long totalItemsEstimate =
        iterator.countEntries(request.getVolumeUuidBytes());
    builder.setQueryProgress(
        MRCQUERYRUNNER$QueryProgress.newBuilder()
            .setTotalItemsEstimate(totalItemsEstimate)
            .setBatchProcessingTimeMillis(TimeSync.getMillis() - processingStartTime)
            .setBatchItemsVisited(processor.getVisitedCount() + result.visitedCount));

    call.sendResponse(builder.build(), null);
  }

  /**
   * Returns null for callers with QUERY_METADATA_ALL on the tenant domain. Otherwise require
   * enforces the POSIX-controlled query permission and a filter for the caller's identity is
   * built.
   */
  private UserAccessFilter buildAccessFilter(MRCQUERYRUNNER$QueryRequest request, RpcCall call) {
    com.peldavik.common.access.AccessContext accessContext =
        permissionManager.resolveAccessScope(call);
    ByteString tenantDomain = store.getTenantDomain(request.getVolumeUuidBytes());

    // Users allowed to query all metadata are not restricted by POSIX access control.
    if (accessContext.hasPermission(Permission.QUERY_METADATA_ALL, tenantDomain)) {
      return null;
    }
    accessContext.require(
        Permission.QUERY_METADATA_WITH_POSIX_ACCESS_CONTROL, tenantDomain);

    // try-with-resources closes the non-isolated session whether the filter is built or an
    // exception is thrown.
    try (MetadataSession session =
        store.openVolumeForRpc(call, request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
      RPC$UserCredentials$Builder delegationUser =
          call.getDelegationCredentials().toBuilder();
      for (ByteString group : accessContext.getGroups()) {
        delegationUser.addGroupsBytes(group);
      }
      // The filter carries the caller's user name, groups and roles, with null and false for the
      // fourth and fifth arguments and API as the query origin.
      return new UserAccessFilter(
          accessContext.getUserNameBytes(),
          accessContext.getGroups(),
          accessContext.getRoles(),
          null,
          false,
          QueryOrigin.API);
    }
  }
}

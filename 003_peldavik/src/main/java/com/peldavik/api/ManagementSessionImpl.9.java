package com.peldavik.api;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.queryengine.BaseQuery;
import com.peldavik.common.queryengine.FileCubeQuery;
import com.peldavik.common.queryengine.FilesQuery;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.common.queryengine.QueryRegistry;
import com.peldavik.common.queryengine.QueryRun;
import com.peldavik.common.volume.MaintenanceEndpoint;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcChecks;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import lombok.SneakyThrows;

/**
 * Implements the management API by forwarding each call to the matching service client and
 * converting between the public API messages and the internal ones.
 */
class ManagementSessionImpl implements ManagementSession {

    private static final String RECOVERY_SCOPE_PREFIX = "volume:";

    private final ClientFactory channelStore;
    private final StorageClientFactory clientCache;
    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;
    private final USERMGMTServiceClient userManagementClient;
    private final KEYSTOREServiceClient keystoreClient;
    private final ChannelFactory channelFactory;
    private final QueryQueue queryQueue;
    private final NETWORKTESTMGMTServiceClient networkTestClient;

    /**
     * Byte limit on the stripe dump data collected per call; 10485760 is 10 MiB.
     */
    private static final LongConstant segmentDumpSizeLimit =
        new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10485760L);

    @Override
    public MGMTAPI.GetFileMetadataDumpResponse getFileMetadataDump(MGMTAPI.GetFileMetadataDumpRequest request) {
        Preconditions.checkArgument(!request.getVolumeUuidBytes().isEmpty(), "request is missing volume UUID");
        Preconditions.checkArgument(!request.getFileBytes().isEmpty() || request.getFileId() > 0,
                "request is missing file ID or path");

        // The management client for a volume is addressed by the prefix plus the volume UUID.
        MRCMANAGEMENTServiceClient rpcMgmtClient =
                channelStore.createManagementClientAt(RECOVERY_SCOPE_PREFIX + request.getVolumeUuid(),
                        RetryOptions.RetryBehavior.INTERACTIVE);
        MRCMANAGEMENT.GetFileMetadataDumpRequest.Builder dumpRequestBuilder =
                MRCMANAGEMENT.GetFileMetadataDumpRequest.newBuilder()
                        .setVolumeUuidBytes(request.getVolumeUuidBytes());
        // A positive file id wins when both id and path are given; the preconditions above ensure
        // at least one is set.
        if (request.getFileId() > 0) {
            dumpRequestBuilder.setFileId(request.getFileId());
        } else {
            assert !request.getFileBytes().isEmpty();
            dumpRequestBuilder.setFilePathBytes(request.getFileBytes());
        }
        MRCMANAGEMENT.FileMetadataDump fileMetadataDump =
                rpcMgmtClient.getFileMetadataDump(dumpRequestBuilder.build()).getFileMetadataDump();
        MGMTAPI.GetFileMetadataDumpResponse.Builder responseBuilder =
                MGMTAPI.GetFileMetadataDumpResponse.newBuilder()
                        .setFileMetadataDump(ProtoConverter.convertToApi(fileMetadataDump));

        // The default layout has no segments, so a dump without layout data, or with unparsable
        // text, returns at the empty-segment check below.
        MRCDATAMODEL.FileLayout layout = MRCDATAMODEL.FileLayout.getDefaultInstance();
        if (fileMetadataDump.hasDynamicFileMetadata()) {
            layout = fileMetadataDump.getDynamicFileMetadata().getFileLayout();
        } else if (!fileMetadataDump.getOBSOLETEDynamicFileMetadataBytes().isEmpty()) {
            try {
                layout =
                    TextFormat
                        .parse(fileMetadataDump.getOBSOLETEDynamicFileMetadata(), MRCDATAMODEL.DynamicFileMetadata.class)
                        .getFileLayout();
            } catch (IOException e) {
                // A parse failure is reported inside the response rather than thrown, and only the
                // file-level dump is returned.
                String message = String.format("segment dump for file %s could not be retrieved: %s",
                        fileMetadataDump.getFilePath(), e);
                Logging.logMessage(6, this, message);
                responseBuilder.addStripeMetadataDump(message);
            }
        }
        if (layout.getSegmentList().isEmpty()) {
            return responseBuilder.build();
        }

        assert !request.getVolumeUuidBytes().isEmpty() : "invalid request " + request;
        // The stripe requests are keyed by the file id from the metadata server's dump, not the
        // request, since a lookup by path may carry no id.
        assert fileMetadataDump.getFileId() > 0 : "incomplete metadata dump result " + fileMetadataDump;

        STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.Builder stripeMetadataRequest =
                STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.newBuilder()
                        .setVolumeUuidBytes(request.getVolumeUuidBytes()).setFileId(fileMetadataDump.getFileId());
        if (request.getIncludeObjectDumps()) {
            stripeMetadataRequest.setIncludeObjectBlockDumps(request.getIncludeObjectDumps());
        }
        // Running total over every segment and stripe, never reset per segment. Three 4 MiB dumps
        // give 4194304, 8388608, then 12582912, which exceeds 10485760 and ends the response after
        // the third.
        long segmentDumpSize = 0;
        for (MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
            long segmentOffset = segment.getStartOffset();
            // The optional segment offset filter must equal a segment's start offset exactly; if
            // it matches none, no stripe requests are sent.
            if (request.hasSegmentStartOffset() && request.getSegmentStartOffset() != segmentOffset) {
                continue;
            }
            // The builder is reused across iterations; offset, stripe number and device id are
            // overwritten before each build, while volume, file id and the object dump flag stay
            // fixed.
            stripeMetadataRequest.setSegmentStartOffset(segmentOffset);
            List<MRCDATAMODEL.ReplicaSet> stripes = segment.getStripeList();
            for (int i = 0; i < stripes.size(); i++) {
                // The stripe number is the position in the segment's stripe list, counting from
                // zero.
                if (request.hasStripeNumber() && i != request.getStripeNumber()) {
                    continue;
                }
                stripeMetadataRequest.setStripeNumber(i);
                MRCDATAMODEL.ReplicaSet stripe = stripes.get(i);
                for (long deviceId : stripe.getDeviceIdList()) {
                    stripeMetadataRequest.setDeviceId(deviceId);
                    try {
                        ByteString metaData = clientCache
                                .createManagementClientForId(deviceId, RetryOptions.RetryBehavior.INTERACTIVE)
                                .getStripeMetadataDump(stripeMetadataRequest.build())
                                .getStripeMetadataDumpBytes();
                        if (!metaData.isEmpty()) {
                            responseBuilder.addStripeMetadataDumpBytes(metaData);
                            segmentDumpSize += metaData.size();
                        }

                        // The limit is checked only after a dump has been added, so the dump that
                        // crosses it is kept, and the check runs per device, so the rest of the
                        // devices in that stripe are not fetched. The last segment offset and
                        // stripe number record where output stopped.
                        if (segmentDumpSize > segmentDumpSizeLimit.get()) {
                            responseBuilder.setLastSegmentStartOffset(segmentOffset);
                            responseBuilder.setLastStripeNumber(i);
                            return responseBuilder.build();
                        }
                    } catch (IOException e) {
                        String message = String.format(
                                "segment dump for file %s (file id:%d, segment offset: %s, stripe: %s, device id: %s) could not be retrieved: %s",
                                fileMetadataDump.getFilePath(), fileMetadataDump.getFileId(), segmentOffset, i, deviceId,
                                e);
                        Logging.logMessage(6, this, message);
                        responseBuilder.addStripeMetadataDump(message);
                    }
                }

            }
        }
        return responseBuilder.build();
    }

    @Override
    public MGMTAPI.ResolveGlobalFileIdResponse resolveGlobalFileId(MGMTAPI.ResolveGlobalFileIdRequest request) {
        // The global id carries both the volume UUID and the id local to that volume; the client
        // for the volume's maintenance endpoint is built from the UUID as UTF-8.
        GlobalFileIdBytes globalFileId = new GlobalFileIdBytes(request.getGlobalFileIdBytes());
        ByteString volumeUuidBytes = globalFileId.getVolumeUuidBytes();
        long volumeLocalId = globalFileId.getLocalFileId();
        MRCMANAGEMENTServiceClient rpcMRCClient =
                channelStore.createManagementClientAt(
                        new MaintenanceEndpoint(globalFileId.getVolumeUuidBytes().toStringUtf8()).getAddress(),
                        RetryOptions.RetryBehavior.ONCE_PER_TARGET);
        MRCMANAGEMENT.ResolveFilePathResponse result =
                rpcMRCClient.resolveFilePath(MRCMANAGEMENT.ResolveFilePathRequest.newBuilder()
                        .setVolumeUuidBytes(volumeUuidBytes).setFileId(volumeLocalId).build());
        MGMTAPI.ResolveGlobalFileIdResponse.Builder responseBuilder =
                MGMTAPI.ResolveGlobalFileIdResponse.newBuilder()
                        .setVolumeUuidBytes(globalFileId.getVolumeUuidBytes());
        // If the path cannot be resolved the response holds only the volume UUID.
        if (result.hasFile()) {
            responseBuilder.setFileBytes(result.getFileBytes());
        }
        return responseBuilder.build();
    }

    @Override
    public MGMTAPI.StartNetworkTestResponse startNetworkTest(MGMTAPI.StartNetworkTestRequest req) {
        // The request fields are not read; a default request is always sent.
        networkTestClient.startNetworkTest(NETWORKTESTMGMT.StartNetworkTestRequest.getDefaultInstance());
        return MGMTAPI.StartNetworkTestResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.GetNetworkTestResultResponse getNetworkTestResult(MGMTAPI.GetNetworkTestResultRequest req) {
        return ProtoConverter.convertToApi(
                networkTestClient.getNetworkTestResult(NETWORKTESTMGMT.GetNetworkTestResultRequest.getDefaultInstance()));
    }

    @Override
    public MGMTAPI.CancelNetworkTestResponse cancelNetworkTest(MGMTAPI.CancelNetworkTestRequest req) {
        networkTestClient.cancelNetworkTest(NETWORKTESTMGMT.CancelNetworkTestRequest.getDefaultInstance());
        return MGMTAPI.CancelNetworkTestResponse.getDefaultInstance();
    }

    @SuppressWarnings("unused")
    private String getClusterUuid() {
        String clusterUuid = null;
        Map<String, SystemMetric> clusterUuidMap = getSystemMetric(UIMetrics.ServiceMetric.CLUSTER_UUID.getValue(), null);
        if (clusterUuidMap != null && !clusterUuidMap.isEmpty()) {
            SystemMetric clusterUuidMetric = clusterUuidMap.values().iterator().next();
            if (clusterUuidMetric.textValues != null && !clusterUuidMetric.textValues.isEmpty()) {
                clusterUuid = clusterUuidMetric.textValues.iterator().next();
            }
        }
        return clusterUuid;
    }

    @Override
    public MGMTAPI.GetDeviceTagsResponse getDeviceTags(MGMTAPI.GetDeviceTagsRequest request) {
        DIRREGISTRY.GetDeviceTagsResponse tags =
                registryClient.getDeviceTags(DIRREGISTRY.GetDeviceTagsRequest.getDefaultInstance());

        return MGMTAPI.GetDeviceTagsResponse.newBuilder().addAllTag(tags.getTagList()).build();
    }

    @Override
    public void importAccessKeys(MGMTAPI.ImportAccessKeysRequest request) {
        userManagementClient.importAccessKeyCredentials(ProtoConverter.converFromApi(request));
    }

    @Override
    public MGMTAPI.GetMasterKeystoreSlotsResponse getMasterKeystoreSlots(
            MGMTAPI.GetMasterKeystoreSlotsRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getMasterKeystoreSlots(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.RemoveMasterKeystoreSlotResponse removeMasterKeystoreSlot(
            MGMTAPI.RemoveMasterKeystoreSlotRequest request) {
        keystoreClient.removeMasterKeystoreSlot(ProtoConverter.convertFromApi(request));
        return MGMTAPI.RemoveMasterKeystoreSlotResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.AnalyzeVolumesResponse analyzeVolumes(MGMTAPI.AnalyzeVolumesRequest request)
            throws PBRPCException {
        FileCubeQuery cubeQuery =
                new FileCubeQuery(channelFactory, queryQueue, new TreeSet<>(request.getRestrictToTenantsList()),
                        new TreeSet<>(request.getRestrictToVolumesList()));

        // The returned id is what getQueryProgress and cancelQuery look up, so registration has to
        // happen before the id goes out.
        String queryId = QueryRegistry.getInstance().registerQuery(cubeQuery);

        Logging.logMessage(6, this, "Starting new analyze volumes query for user %s (%s)",
                RpcControl.getDelegationForThread().getUsername(), queryId);

        // The response carries only the query id; results are collected through getQueryProgress.
        cubeQuery.runQuery();
        MGMTAPI.AnalyzeVolumesResponse.Builder response =
                MGMTAPI.AnalyzeVolumesResponse.newBuilder().setQueryId(queryId);
        return response.build();
    }

    @Override
    @SneakyThrows
    public MGMTAPI.QueryFilesResponse queryFiles(MGMTAPI.QueryFilesRequest request) {
        // Checked before the query is created or registered, so an empty selection leaves no query
        // behind.
        if (request.getSelectPropertyList().isEmpty()) {
            throw new PBRPCException(RpcChecks.error("Please select at least one file metadata property"));
        }

        FilesQuery filesQuery = new FilesQuery(channelFactory, queryQueue, request.getIterateAll());

        String queryId = QueryRegistry.getInstance().registerQuery(filesQuery);

        Logging.logMessage(6, this, "Starting new files query for user %s (%s)",
                RpcControl.getDelegationForThread().getUsername(), queryId);
        try {
            // A bad query or property list is rethrown as an RPC error.
            filesQuery.configure(request.getQuery(), request.getSelectPropertyList(), request.getGroupByPropertyList());
        } catch (ErrorResponseException e) {
            throw new PBRPCException(e);
        }

        filesQuery.runQuery();

        MGMTAPI.QueryFilesResponse.Builder response = MGMTAPI.QueryFilesResponse.newBuilder().setQueryId(queryId);
        return response.build();
    }

    @Override
    @SneakyThrows
    public MGMTAPI.GetQueryProgressResponse getQueryProgress(MGMTAPI.GetQueryProgressRequest request) {
        BaseQuery activeQuery = QueryRegistry.getInstance().getQuery(request.getQueryId());
        if (activeQuery == null) {
            throw new PBRPCException(RpcChecks.notFound("Query " + request.getQueryId() + " not found. Wrong API service?"));
        }

        MGMTAPI.GetQueryProgressResponse.Builder response = MGMTAPI.GetQueryProgressResponse.newBuilder();
        // A query error is thrown before any status or rows are built, so the caller gets the
        // error instead of partial results.
        if (activeQuery.getAnyError() != null) {
            throw new PBRPCException(RpcChecks.error("Aborting query with error: " + activeQuery.getAnyError()));
        }

        final boolean done = activeQuery.isFinished();
        final boolean canceled = activeQuery.isCancelled();
        // Cancelled is reported only once the query has finished; a cancelled query still winding
        // down shows as running.
        response.setQueryStatus(
                done ? (canceled ? MGMTAPI.GetQueryProgressResponse.Status.CANCELLED
                                : MGMTAPI.GetQueryProgressResponse.Status.DONE)
                        : MGMTAPI.GetQueryProgressResponse.Status.RUNNING);

        response.setItemsTotal(activeQuery.getItemsTotal()).setItemsProcessed(activeQuery.getItemsProcessed())
                .setVolumesTotal(activeQuery.getVolumesTotal()).setVolumesDone(activeQuery.getVolumesDone()).build();

        // Each column is stored as bytes and handed out as a UTF-8 string.
        List<AGGREGATES.TableRow> tableRows = activeQuery.getResultRows();
        if (tableRows != null) {
            for (AGGREGATES.TableRow r : tableRows) {
                MGMTAPI.TableResultRow.Builder converted = MGMTAPI.TableResultRow.newBuilder();
                for (ByteString b : r.getColumnList()) {
                    converted.addColumn(b.toStringUtf8());
                }
                response.addResultRow(converted);
            }
        }

        // Finished queries are removed from the registry after this response, so the final rows
        // are delivered once and later progress calls for the same id get not found.
        if (done || canceled) {
            Logging.logMessage(6, this, "Deregistering query for user %s (%s) %s %d/%d",
                    RpcControl.getDelegationForThread().getUsername(), request.getQueryId(),
                    response.getQueryStatus(), response.getItemsProcessed(), response.getItemsTotal());
            QueryRegistry.getInstance().unregisterQuery((QueryRun) activeQuery);
        }

        return response.build();
    }

    @Override
    public MGMTAPI.CancelQueryResponse cancelQuery(MGMTAPI.CancelQueryRequest request) throws PBRPCException {
        QueryRun activeQuery = QueryRegistry.getInstance().getQuery(request.getQueryId());
        if (activeQuery == null) {
            throw new PBRPCException(RpcChecks.notFound("Query " + request.getQueryId() + " not found. Wrong API service?"));
        }

        Logging.logMessage(6, this, "Canceling query of user %s (%s)",
                RpcControl.getDelegationForThread().getUsername(), request.getQueryId());

        // Cancelling only marks the query; it stays registered until a progress call sees it
        // finished.
        activeQuery.cancel();

        return MGMTAPI.CancelQueryResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.GetDeviceGroupsResponse getDeviceGroups(MGMTAPI.GetDeviceGroupsRequest request) {
        return ProtoConverter.convertToApi(healthManagerClient.getDeviceGroups(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.WhoAmIResponse whoAmI(MGMTAPI.WhoAmIRequest request) throws IOException {
        RPC.UserCredentials userInfo = RpcControl.getDelegationForThread();

        // The delegated username serves as both the user id and the user name in the response.
        USERMGMT.GetUsersRequest userRequest = USERMGMT.GetUsersRequest.newBuilder().addUserId(userInfo.getUsername()).build();

        USERMGMT.GetUsersResponse userResponse = userManagementClient.getUsers(userRequest);
        // An unknown user ends the call with an IOException; if several configurations come back,
        // only the first is used.
        if (userResponse.getUserConfigurationCount() == 0) {
            throw new IOException("No user configuration found for user " + userInfo.getUsername());
        }
        USERDATAMODEL.UserConfiguration userConfig = userResponse.getUserConfiguration(0);

        MGMTAPI.WhoAmIResponse.Builder builder =
                MGMTAPI.WhoAmIResponse.newBuilder().setUserId(userInfo.getUsername()).setUserName(userInfo.getUsername());

        if (userConfig.getGroupCount() > 0) {
            builder.addAllGroup(userConfig.getGroupList());
        }
        if (userConfig.hasPrimaryGroup()) {
            builder.setPrimaryGroup(userConfig.getPrimaryGroup());
        }

        if (userConfig.getRoleCount() > 0) {
            // Only the first role is reported, even when the user has more.
            builder.setManagementRole(userConfig.getRole(0).name());
        }

        if (userConfig.getMemberOfTenantIdCount() > 0) {
            builder.addAllMemberOfTenant(userConfig.getMemberOfTenantIdList());
        }

        if (userConfig.getAdminOfTenantIdCount() > 0) {
            builder.addAllAdminOfTenant(userConfig.getAdminOfTenantIdList());
        }

        return builder.build();
    }

    @Override
    public ChannelFactory getChannelFactory() {
        return channelFactory;
    }

}

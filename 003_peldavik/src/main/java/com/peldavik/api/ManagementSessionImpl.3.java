package com.peldavik.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.api.supportdump.ServiceDumpManager;
import com.peldavik.api.supportdump.ServiceDumpResult;
import com.peldavik.api.supportdump.SupportDumpManager;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATION$ActiveAlert;
import com.peldavik.proto.AUTOMATION$AlertState;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsResponse;
import com.peldavik.proto.AUTOMATION$SignalingEntity;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRREGISTRY$DeregisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION$AddDirReplicaRequest$Builder;
import com.peldavik.proto.DIRREPLICATION$ListDirReplicasRequest;
import com.peldavik.proto.DIRREPLICATION$RemoveDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION$RemoveDirReplicaRequest$Builder;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.MAINTENANCEAPI$ResumeTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI$RetryTaskRequest;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI$FiringRule;
import com.peldavik.proto.MGMTAPI$FiringRule$Builder;
import com.peldavik.proto.MGMTAPI$GetClientListRequest;
import com.peldavik.proto.MGMTAPI$GetFiringRulesRequest;
import com.peldavik.proto.MGMTAPI$GetServiceDumpResponse;
import com.peldavik.proto.MGMTAPI$GetServiceDumpResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetSupportDumpResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetSupportDumpStatusResponse;
import com.peldavik.proto.MGMTAPI$GetSupportDumpStatusResponse$Builder;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeMappingInfosRequest$Builder;
import com.peldavik.proto.MGMTAPI$VolumeMappingInfo;
import com.peldavik.rpc.RpcChecks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Management session: registry replica, automation, support dump and service dump operations.
class ManagementSessionImpl implements ManagementSession {
    private final MAINTENANCEAPIServiceClient maintenanceApiClient;
    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;
    private final DIRVOLUMESServiceClient dirVolumesClient;
    private final DIRREPLICATIONServiceClient dirReplicationClient;
    private final AUTOMATIONServiceClient automationClient;
    private final CONFIGURATIONServiceClient configurationClient;
    private final CERTIFICATEServiceClient certificateClient;
    private final ExportableLabelsFilter exportableLabelsFilter;
    private final ClientListCache clientListCache;
    private final SupportDumpManager sessionListener;
    private final ServiceDumpManager serviceDumpManager;

    @Override
    public void resumeTask(Collection<String> taskIds) {
        maintenanceApiClient.resumeTask(MAINTENANCEAPI$ResumeTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }

    @Override
    public void retryTask(Collection<String> taskIds) {
        maintenanceApiClient.retryTask(MAINTENANCEAPI$RetryTaskRequest.newBuilder().addAllTaskId(taskIds).build());
    }

    @Override
    public void addRegistryReplica(String deviceId, String comment) {
        // The device ID must be one or more ASCII digits, e.g. "12" passes and "12a" or "" fails.
        // A null ID throws from matches before the check.
        Preconditions.checkArgument(deviceId.matches("\\d+"),
            "Malformed device ID: %s", deviceId);
        DIRREPLICATION$AddDirReplicaRequest$Builder request =
            DIRREPLICATION$AddDirReplicaRequest.newBuilder().setDeviceId(deviceId);
        // Null and empty comments are both left unset in the request.
        if (!Strings.isNullOrEmpty(comment)) {
            request.setComment(comment);
        }
        dirReplicationClient.addDirReplica(request.build());
    }

    @Override
    public void removeRegistryReplica(String deviceId, String comment) {
        DIRREPLICATION$RemoveDirReplicaRequest$Builder request =
            DIRREPLICATION$RemoveDirReplicaRequest.newBuilder().setDeviceId(deviceId);
        if (!Strings.isNullOrEmpty(comment)) {
            request.setComment(comment);
        }
        dirReplicationClient.removeDirReplica(request.build());
    }

    @Override
    public List<String> listRegistryReplicas() {
        return dirReplicationClient.listDirReplicas(DIRREPLICATION$ListDirReplicasRequest.newBuilder().build())
            .getDeviceIdsList();
    }

    @Override
    public List<MGMTAPI$FiringRule>
    getFiringRules(MGMTAPI$GetFiringRulesRequest request) {
        AUTOMATION$GetActiveAlertsResponse response = this.automationClient.getActiveAlerts(
            ProtoConverter.convertFromApi(request));
        List<MGMTAPI$FiringRule> result = Lists.newArrayList();
        for (AUTOMATION$ActiveAlert alert : (List<AUTOMATION$ActiveAlert>) response.getRuleList()) {
            for (AUTOMATION$SignalingEntity entity : (List<AUTOMATION$SignalingEntity>) alert.getEntityList()) {
                // The state test sits inside the entity loop, so an alert that is neither FIRING
                // nor SILENCED adds nothing. An alert with no entities also adds nothing, because
                // each result row is one (alert, entity) pair.
                if (alert.getAlertState() != AUTOMATION$AlertState.FIRING &&
                    alert.getAlertState() != AUTOMATION$AlertState.SILENCED) {
                    continue;
                }
                // Alert-level fields repeat on every row built from the same alert. The message
                // and suggested action come from the entity.
                MGMTAPI$FiringRule$Builder builder =
                    MGMTAPI$FiringRule.newBuilder().setRuleIdentifier(alert.getRuleIdentifier())
                        .setAlertIdentifier(alert.getAlertIdentifier())
                        .setSeverity(ProtoConverter.toApiSeverity(alert.getSeverity()))
                        .setAlertState(ProtoConverter.toApiAlertState(alert.getAlertState()))
                        .setFiringSinceTimestampS(alert.getFiringSinceTimestampS())
                        .setUserMessage(entity.getUserMessage())
                        .setUserSuggestedAction(entity.getUserSuggestedAction());
                // Optional entity fields are copied only when set, so an unset field stays unset
                // on the result instead of becoming an empty value. The byte setters pass the raw
                // bytes through without decoding them as strings.
                if (entity.hasSilencedUntilTimestampS()) {
                    builder.setSilencedUntilTimestampS(entity.getSilencedUntilTimestampS());
                }
                if (entity.hasDb()) {
                    builder.setDbBytes(entity.getDbBytes());
                }
                if (entity.hasConfig()) {
                    builder.setConfigBytes(entity.getConfigBytes());
                }
                if (entity.hasDeviceId()) {
                    builder.setDeviceIdBytes(entity.getDeviceIdBytes());
                }
                if (entity.hasVolumeUuid()) {
                    builder.setVolumeUuidBytes(entity.getVolumeUuidBytes());
                }
                if (entity.hasServiceUuid()) {
                    builder.setServiceUuidBytes(entity.getServiceUuidBytes());
                }
                if (entity.hasClientUuid()) {
                    builder.setClientUuidBytes(entity.getClientUuidBytes());
                }
                if (entity.hasTenantId()) {
                    builder.setTenantIdBytes(entity.getTenantIdBytes());
                }
                if (entity.hasUserAtTenant()) {
                    builder.setUserAtTenantBytes(entity.getUserAtTenantBytes());
                }
                if (entity.hasGroupAtTenant()) {
                    builder.setGroupAtTenantBytes(entity.getGroupAtTenantBytes());
                }
                if (entity.hasHostname()) {
                    builder.setHostnameBytes(entity.getHostnameBytes());
                }
                if (entity.hasTaskId()) {
                    builder.setTaskIdBytes(entity.getTaskIdBytes());
                }
                result.add(builder.build());
            }
        }
        return result;
    }

    @Override
    public boolean generateAsyncSupportDump(Integer ticketId) throws IOException {
        // The delegation is read here on the calling thread and handed over, because
        // getDelegationForThread only sees the current thread's delegation.
        return sessionListener.generateAsync(this,
            RpcControl.getDelegationForThread(),
            registryClient, dirVolumesClient, healthManagerClient,
            configurationClient, automationClient, certificateClient, maintenanceApiClient,
            exportableLabelsFilter, getClusterUuid(), ticketId);
    }

    @Override
    public MGMTAPI$GetSupportDumpStatusResponse getSupportDumpStatus()
            throws AccessDeniedException {
        MGMTAPI$GetSupportDumpStatusResponse$Builder builder =
            MGMTAPI$GetSupportDumpStatusResponse.newBuilder()
                .setSupportDumpId(Long.toString(sessionListener.getSupportDumpId()))
                .setStatus(sessionListener.getStatus());

        // The ticket ID and upload code are optional fields and are set only when the manager has
        // a value.
        final Integer supportTicketId = sessionListener.getSupportTicketId();
        if (supportTicketId != null) {
            builder.setSupportTicketId(supportTicketId);
        }

        final Integer s3UploadResponseCode = sessionListener.getS3UploadResponseCode();
        if (s3UploadResponseCode != null) {
            builder.setS3UploadResponseCode(s3UploadResponseCode);
        }

        return builder.build();
    }

    @Override
    public void cancelSupportDump() throws AccessDeniedException {
        sessionListener.cancel();
    }

    @Override
    public File getSupportDumpFile(long supportDumpId) throws AccessDeniedException {
        return sessionListener.getSupportDumpFile(supportDumpId);
    }


    @Override
    public MGMTAPI$GetSupportDumpResponse getSupportDump(String supportDumpId) {
        try {
            final File dumpFile;
            try {
                // The dump ID must parse as a decimal long. Anything else, including null, is
                // reported to the caller as an invalid argument rather than a parse error.
                dumpFile = sessionListener.resolveSupportDumpFile(Long.parseLong(supportDumpId));
            } catch (NumberFormatException e) {
                throw new ErrorResponseException(
                    RpcChecks.invalidArgument("Invalid support dump Id: " + supportDumpId));
            }
            MGMTAPI$GetSupportDumpResponse$Builder builder = MGMTAPI$GetSupportDumpResponse.newBuilder();
            // A dump that cannot be resolved, or whose file is gone, returns an empty response
            // rather than an error. The whole file is read into memory.
            if (dumpFile != null && dumpFile.exists()) {
                try (FileInputStream fis = new FileInputStream(dumpFile)) {
                    builder.setBytes(ByteString.readFrom(fis));
                }
            }
            return builder.build();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    @Override
    public MGMTAPI$GetServiceDumpResponse getServiceDump(String serviceUuid, Integer ticketId) {
        try {
            final DIRREGISTRY$GetServicesResponse resolvedService =
                registryClient.getServices(DIRREGISTRY$GetServicesRequest.newBuilder()
                    .setServiceUuid(serviceUuid)
                    .build());
            // Exactly one match is required. Zero or several matches for the UUID fail here,
            // before any dump is requested.
            RpcChecks.check(resolvedService.getServiceCount() == 1,
                String.format("Could not resolve service %s (resolved=%s)",
                    serviceUuid, resolvedService.getServiceCount()));
            final DIRREGISTRY$ServiceDescription serviceDescription = resolvedService.getService(0);
            final ServiceDumpResult result = serviceDumpManager
                .createServiceDump(RpcControl.getDelegationForThread(), serviceDescription, getClusterUuid(), ticketId);

            final File dumpFile = result.getDumpFile();
            final int s3UploadResponseCode = result.getS3UploadResponseCode();

            MGMTAPI$GetServiceDumpResponse$Builder builder =
                MGMTAPI$GetServiceDumpResponse.newBuilder();
            // A null or missing dump file yields a response with no bytes, but the upload code is
            // still set.
            if (dumpFile != null && dumpFile.exists()) {
                try (FileInputStream fis = new FileInputStream(dumpFile)) {
                    builder.setBytes(ByteString.readFrom(fis));
                }
            }
            // The dump file is removed once its bytes are in the response, so the file does not
            // outlive this call. If reading throws first, this step is not reached.
            if (dumpFile != null) {
                dumpFile.delete();
            }
            return builder
                .setS3UploadResponseCode(s3UploadResponseCode)
                .build();
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void deregisterService(String serviceUuid) {
        registryClient.deregisterService(DIRREGISTRY$DeregisterServiceRequest.newBuilder()
            .setServiceUuid(serviceUuid)
            .build());
    }

    @Override
    public List getClientList(MGMTAPI$GetClientListRequest request) {
        MGMTAPI$GetVolumeMappingInfosRequest$Builder mappingRequestBuilder =
            MGMTAPI$GetVolumeMappingInfosRequest.newBuilder()
                .setIncludeMirrored(true);

        Set<String> volumeUuidFilter = null;
        // An empty tenant domain leaves the filter null. A tenant with no volumes gives an empty
        // set instead, which is a different value for the cache.
        if (!request.getTenantDomainBytes().isEmpty()) {
            volumeUuidFilter = new HashSet<>();
            mappingRequestBuilder.setTenantDomainBytes(request.getTenantDomainBytes());
            final List<MGMTAPI$VolumeMappingInfo> volumes = getVolumeMappingInfos(mappingRequestBuilder.build());
            for (MGMTAPI$VolumeMappingInfo volumeMappingInfo : volumes) {
                volumeUuidFilter.add(volumeMappingInfo.getVolumeUuid());
            }
        }

        return clientListCache.getClientList(volumeUuidFilter);
    }

    @Override
    public Map getClientsByVolume(List<String> volumeUuids) {
        // Copying into a set drops duplicate volume UUIDs before the lookup.
        return clientListCache.getClientMetricsForVolume(new HashSet<>(volumeUuids));
    }

}

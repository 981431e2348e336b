package com.peldavik.api;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.peldavik.common.EmailSender;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.proto.AUTOMATION$ActionDescriptor$Builder;
import com.peldavik.proto.AUTOMATION$IndividualAction;
import com.peldavik.proto.AUTOMATION$IndividualAction$Builder;
import com.peldavik.proto.AUTOMATION$NotifyConfiguration;
import com.peldavik.proto.AUTOMATION$NotifyConfiguration$Builder;
import com.peldavik.proto.AUTOMATION$RuleDescriptor;
import com.peldavik.proto.AUTOMATION$RuleDescriptor$Builder;
import com.peldavik.proto.CONFIGURATION$AcceptTermsAndConditionsRequest;
import com.peldavik.proto.CONFIGURATION$AcceptTermsAndConditionsRequest$Builder;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationRequest$Builder;
import com.peldavik.proto.CONFIGURATION$GetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsRequest;
import com.peldavik.proto.CONFIGURATION$GetLicenseDetailsResponse;
import com.peldavik.proto.CONFIGURATION$GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyRequest;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyRequest$Builder;
import com.peldavik.proto.CONFIGURATION$SetLicenseKeyResponse;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseRequest;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseRequest$Builder;
import com.peldavik.proto.CONFIGURATION$VerifyLicenseResponse;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest$Builder;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.LABEL$GetLabelsRequest;
import com.peldavik.proto.LABEL$GetLabelsRequest$Builder;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.LABEL$Label$EntityType;
import com.peldavik.proto.LABEL$Label$Namespace;
import com.peldavik.proto.LABEL$SetLabelsRequest;
import com.peldavik.proto.LABEL$SetLabelsRequest$Builder;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MGMTAPI$AcceptTermsAndConditionsResponse;
import com.peldavik.proto.MGMTAPI$ConfigurationType;
import com.peldavik.proto.MGMTAPI$GetAuditLogRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventRequest;
import com.peldavik.proto.MGMTAPI$GetLatestEventResponse;
import com.peldavik.proto.MGMTAPI$GetLicenseResponse;
import com.peldavik.proto.MGMTAPI$Label;
import com.peldavik.proto.MGMTAPI$Label$EntityType;
import com.peldavik.proto.MGMTAPI$Label$Namespace;
import com.peldavik.proto.MGMTAPI$Quota;
import com.peldavik.proto.MGMTAPI$RegenerateDatabaseRequest;
import com.peldavik.proto.MGMTAPI$Resource$LimitType;
import com.peldavik.proto.MGMTAPI$RuleAction;
import com.peldavik.proto.MGMTAPI$RuleConfiguration;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyRequest;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyResponse;
import com.peldavik.proto.MGMTAPI$SetLicenseKeyResponse$Builder;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$SmtpServerConfig;
import com.peldavik.proto.MGMTAPI$TaskPriority;
import com.peldavik.proto.MGMTAPI$TaskType;
import com.peldavik.proto.MGMTAPI$VerifyLicenseRequest;
import com.peldavik.proto.MGMTAPI$VerifyLicenseResponse;
import com.peldavik.proto.MGMTAPI$VerifyLicenseResponse$Builder;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSource$PollRequest$Builder;
import com.peldavik.proto.MetricsDataSource$PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.QUOTADATAMODEL$ConsumingEntity$Type;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.rpc.RpcChecks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of ManagementSession
 */
class ManagementSessionImpl implements ManagementSession {

    private static final LongConstant segmentDumpSizeLimit = new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10 * 1024 * 1024);

    private final DIRREGISTRYServiceClient registryClient;
    private final MetricsDataSourceServiceClient metricsClient;
    private final CONFIGURATIONServiceClient configurationClient;
    private final LABELServiceClient labelClient;
    /**
     * The order of checks matters: a SYSTEM consumer is always LICENSE, whatever identifier or
     * pool id it carries. A consumer with a non-empty identifier is QUOTA when it also names a
     * non-empty quota pool, otherwise DERIVED. A missing or empty identifier means DEFAULT_QUOTA.
     */
    private static MGMTAPI$Resource$LimitType limitTypeOf(
            QUOTADATAMODEL$QuotaResourceUsage resourceUsage) {
        if (resourceUsage.getConsumingEntity().getType().equals(QUOTADATAMODEL$ConsumingEntity$Type.SYSTEM)) {
            return MGMTAPI$Resource$LimitType.LICENSE;
        } else if (resourceUsage.getConsumingEntity().hasIdentifier()
                && !Strings.isNullOrEmpty(
                        resourceUsage.getConsumingEntity().getIdentifier())) {
            if (resourceUsage.hasQuotaPoolId() && !Strings
                    .isNullOrEmpty(resourceUsage.getQuotaPoolId())) {
                return MGMTAPI$Resource$LimitType.QUOTA;
            } else {
                return MGMTAPI$Resource$LimitType.DERIVED;
            }
        } else {
            return MGMTAPI$Resource$LimitType.DEFAULT_QUOTA;
        }
    }

    @Override
    public void setQuota(List quotas) {
        for (MGMTAPI$Quota quota : (List<MGMTAPI$Quota>) quotas) {
            // A quota with no limits is sent without a quota pool, which drops the stored entry.
            // The continue keeps the second request from writing it back. Each quota is a separate
            // call, so a failure partway through leaves the earlier quotas already applied.
            if (quota.getLimitsCount() == 0) {
                // If all limits are removed we drop the entry
                configurationClient.setGlobalConfiguration(
                        CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                        .setConfiguration(
                        CONFIGURATION$GlobalConfigurationType.QUOTA_POOL)
                        .setKey(quota.getId())
                        .build());
                continue;
            }
            configurationClient.setGlobalConfiguration(
                    CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
                    .setConfiguration(
                    CONFIGURATION$GlobalConfigurationType.QUOTA_POOL)
                    .setKey(quota.getId())
                    .setQuotaPool(ProtoConverter.toQuotaPool(quota))
                    .build());
        }

    }

    @Override
    public void sendEmail(List rcpts, String subject, String message,
            String from, String cc, String bcc, String replyTo, File[] files,
            MGMTAPI$SystemConfiguration$SmtpServerConfig smtpConfig,
            boolean isHTML) {

        // Fails fast on a null or empty recipient list so the SMTP configuration is not fetched
        // for nothing.
        if (rcpts == null || rcpts.isEmpty()) {
            throw new IllegalArgumentException("Could not send mail: no recipient specified");
        }

        GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig config = null;
        // An explicitly passed SMTP configuration takes precedence over the stored system
        // configuration. If neither supplies one, sending is refused before any mail goes out.
        if (smtpConfig != null) {
            config = ProtoConverter.convertFromApi(smtpConfig);
        } else {
            GLOBALCONFIGURATION$SystemConfiguration systemConfig = ProtoConverter.toGlobalSystemConfiguration(
                    getConfigurations(MGMTAPI$ConfigurationType.SYSTEM_CONFIGURATION, null)
                    .getSystemConfiguration());
            if (systemConfig.hasSmtp()) {
                config = systemConfig.getSmtp();
            }
        }
        if (config == null) {
            throw new IllegalArgumentException("Could not send mail because of missing mail configuration");
        }

        EmailSender emailSender = new EmailSender();
        // One send call per recipient, each with the same subject, cc, bcc, reply-to and
        // attachments.
        for (String rcpt : (List<String>) rcpts) {
            emailSender.send(rcpt, subject, message, null, from, cc, bcc, replyTo, config,
                    files, isHTML);
        }

        Logging.logMessage(6, this, "Sent e-mail to: %s", rcpts.toString());
    }

    @Override
    public MGMTAPI$AcceptTermsAndConditionsResponse acceptTermsAndConditions(String versionOfTerms,
            String acceptedFromIp) {
        Preconditions.checkArgument((true));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(versionOfTerms),
                "Version of Terms and Conditions is missing.");
        final CONFIGURATION$AcceptTermsAndConditionsRequest$Builder reqBuilder = CONFIGURATION$AcceptTermsAndConditionsRequest
                .newBuilder();
        reqBuilder.setVersionOfTermsAndConditions(versionOfTerms);
        // The IP is optional; null or empty leaves the field unset.
        if (!Strings.isNullOrEmpty(acceptedFromIp)) {
            reqBuilder.setAcceptedFromIp(acceptedFromIp);
        }
        configurationClient.acceptTermsAndConditions(reqBuilder.build());
        // The service response carries nothing the API passes on, so an empty default response is
        // returned.
        return MGMTAPI$AcceptTermsAndConditionsResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI$SetLicenseKeyResponse setLicenseKey(MGMTAPI$SetLicenseKeyRequest request) {

        final CONFIGURATION$SetLicenseKeyRequest$Builder requestBuilder = CONFIGURATION$SetLicenseKeyRequest
                .newBuilder();

        // Without a key in the request, the key field is left unset.
        if (request.hasKey()) {
            requestBuilder.setKeyBytes(request.getKeyBytes());
        }
        final CONFIGURATION$SetLicenseKeyResponse response = configurationClient
                .setLicenseKey(requestBuilder.build());

        final MGMTAPI$SetLicenseKeyResponse$Builder responseBuilder = MGMTAPI$SetLicenseKeyResponse
                .newBuilder();
        // The verification result is copied only when the service returned one, so callers must
        // check for it.
        if (response.hasVerificationResult()) {
            responseBuilder.setVerificationResult(ProtoConverter.convertToApi(response
                    .getVerificationResult()));
        }
        return responseBuilder.build();
    }

    @Override
    public MGMTAPI$GetLicenseResponse getLicense() {

        final CONFIGURATION$GetLicenseDetailsRequest getLicenseDetailsRequest = CONFIGURATION$GetLicenseDetailsRequest
                .getDefaultInstance();

        final CONFIGURATION$GetLicenseDetailsResponse configurationGetLicenseResponse = configurationClient
                .getLicenseDetails(getLicenseDetailsRequest);

        return MGMTAPI$GetLicenseResponse.newBuilder()
                .setCustomerName(configurationGetLicenseResponse.getCustomerName())
                .setExpiryDateTimestampS(configurationGetLicenseResponse
                        .getExpiryDateTimestampS())
                .setLimitedToTotalLogicalBytes(configurationGetLicenseResponse
                        .getLimitedToTotalAllocatedBytes())
                .setLimitedToTotalDeviceCapacityBytes(configurationGetLicenseResponse
                        .getLimitedToTotalDeviceCapacityBytes())
                .setLicenseInfoMessage(configurationGetLicenseResponse.getLicenseInfoMessage())
                .setLicenseWarningMessage(configurationGetLicenseResponse.getLicenseWarningMessage())
                .setFeatureSetBytes(configurationGetLicenseResponse.getFeatureSetBytes())
                .build();
    }

    /**
     * Counts consecutive verifications the configuration service reported as not valid. A valid
     * result resets it to zero, so only an unbroken run of failures triggers the delay below.
     */
    private int pendingCount;
    @Override
    public MGMTAPI$VerifyLicenseResponse verifyLicense(MGMTAPI$VerifyLicenseRequest request) {
        // From the fourth call after three straight failures, each call waits ten seconds before
        // verifying. For example, failures on calls one to three make call four sleep, and it
        // keeps sleeping until a valid result resets the count.
        if (pendingCount >= 3) {
            try {
                Thread.sleep(10 * 1000); // back off after repeated failed verifications
            } catch (InterruptedException ex) {
                // An interrupt cuts the wait short and the verification still runs. The interrupt
                // flag is restored so callers further up can see it.
                Thread.currentThread().interrupt();
            }
        }

        final CONFIGURATION$VerifyLicenseRequest$Builder configRequest = CONFIGURATION$VerifyLicenseRequest
                .newBuilder();

        if (request.hasKey()) {
            configRequest.setKeyBytes(request.getKeyBytes());
        }
        final CONFIGURATION$VerifyLicenseResponse configResponse = configurationClient
                .verifyLicense(configRequest.build());

        if (!configResponse.getOBSOLETEValid()) {
            pendingCount++;
        } else {
            pendingCount = 0;
        }

        // OBSOLETEValid is always copied; the verification result only when present.
        final MGMTAPI$VerifyLicenseResponse$Builder response = MGMTAPI$VerifyLicenseResponse
                .newBuilder()
                .setOBSOLETEValid(configResponse.getOBSOLETEValid());
        if (configResponse.hasVerificationResult()) {
            response.setVerificationResult(ProtoConverter.convertToApi(configResponse
                    .getVerificationResult()));
        }
        return response.build();
    }


    @Override
    public List getAuditLog(MGMTAPI$GetAuditLogRequest request) {
        final List result = Lists.newArrayList();
        final List<DIRDATAMODEL$AuditEvent> events =
                registryClient.getAuditLog(ProtoConverter.toAuditLogRequest(request)).getAuditEventList();
        // Events are converted one to one, keeping the registry's order.
        for (DIRDATAMODEL$AuditEvent event : events) {
            result.add(ProtoConverter.fromAuditEvent(event));
        }
        return result;
    }

    @Override
    public MGMTAPI$GetLatestEventResponse getLatestEvent(MGMTAPI$GetLatestEventRequest request) {
        return ProtoConverter.convertToApi(registryClient
                .getLatestEvent(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public String getApiUrl() {
        final DIRREGISTRY$GetServicesResponse resp =
                registryClient.getServices(DIRREGISTRY$GetServicesRequest.newBuilder()
                        .addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY)
                        .build());

        // Returns null when no API proxy is registered. Only the first registered service is
        // considered.
        if (resp.getServiceCount() == 0) {
            return null;
        }

        DIRREGISTRY$ServiceDescription apiService = resp.getService(0);
        if (apiService.hasAdditionalServiceAddress()) {
            DIRDATAMODEL$NetworkEndpoint endpoint = apiService.getAdditionalServiceAddress();

            String host = "";
            // The endpoint's own IP takes precedence over the service hostname; with neither,
            // there is no usable URL.
            if (!endpoint.getIpAddress().isEmpty()) {
                host = endpoint.getIpAddress();
            } else if (apiService.getHostname().isEmpty()) {
                return null;
            } else {
                host = apiService.getHostname();
            }

            String protocol = "";
            if (!endpoint.hasProtocol()) {
                return null;
            } else if (endpoint.getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTPS) {
                protocol = "https://";
            } else if (endpoint.getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP) {
                protocol = "http://";
            } else {
                return null;
            }

            int port = 0;
            if (!endpoint.hasPort()) {
                return null;
            } else {
                port = endpoint.getPort();
            }
            return protocol + host + ":" + port;
        }
        return null;
    }

    private String getPrimaryDbDevice() {
        String res = "";
        try (RpcControl$Scope scope = RpcControl.withNoDelegation()) {
            MetricsDataSource$PollRequest$Builder metricsPollRequestBuilder =
                    MetricsDataSource$PollRequest.newBuilder().setSendDerivedMetrics(true)
                            .setSendDescriptions(false);
            metricsPollRequestBuilder.addMetric("/db/replication/primary_device");
            MetricsDataSource$PollResponse metricsResp =
                    metricsClient.poll(metricsPollRequestBuilder.build());
            if (metricsResp == null || metricsResp.getStreamCount() <= 0) {
                return null;
            }

            List<Metrics$ValueSample> valueSamples =
                    metricsResp.getStream(0).getSampleList();
            for (Metrics$ValueSample respValue : valueSamples) {
                for (String q : respValue.getQualifierList()) {
                    if (!q.equals("db=dirdb") && !q.startsWith("db=registry-db-"))  {
                        continue;
                    }
                    res = respValue.getTextValue();
                    break;
                }
            }
        } catch (Exception e) {}
        return res;
    }


    AUTOMATION$RuleDescriptor getRule(String ruleName) throws IOException {
        CONFIGURATION$GetGlobalConfigurationRequest$Builder getConfigReqBuilder =
                CONFIGURATION$GetGlobalConfigurationRequest.newBuilder().setConfiguration(
                        ProtoConverter.convertFromApi(MGMTAPI$ConfigurationType.RULE_CONFIGURATION))
                .setKey(ruleName);
        CONFIGURATION$GetGlobalConfigurationResponse resp = configurationClient.getGlobalConfiguration(
                getConfigReqBuilder.build());

        List<AUTOMATION$RuleDescriptor> rules = resp.getRuleDescriptorList();
        // A missing rule surfaces as IOException; when several descriptors come back, only the
        // first is used.
        if (rules.isEmpty()) {
            throw new IOException("Rule '" + ruleName + "' does not exist.");
        }

        return rules.get(0);
    }

    AUTOMATION$RuleDescriptor applyRuleConfiguration(AUTOMATION$RuleDescriptor existingRule,
            MGMTAPI$RuleConfiguration updateConfig) {
        // Only the alert settings and the action list are replaced; all other fields of the
        // existing rule are kept. The old actions are cleared first, so the update's list becomes
        // the complete set, and an empty list removes every action.
        AUTOMATION$RuleDescriptor$Builder newConfig = existingRule.toBuilder();
        newConfig.getAlertConfigBuilder().setAlertAfterSeconds(updateConfig.getAlertAfterSeconds()).setEnabled(
                updateConfig.getEnabled()).setRestrictTime(
                        ProtoConverter.toRestrictTime(updateConfig.getRestrictTime()));
        AUTOMATION$ActionDescriptor$Builder actionBuilder = newConfig.getObsoleteActionsBuilder();
        actionBuilder.clearObsoleteAction();
        for (MGMTAPI$RuleAction action : updateConfig.getObsoleteActionsList()) {
            AUTOMATION$IndividualAction$Builder individualActionBuilder =
                    AUTOMATION$IndividualAction.newBuilder().setActionType(
                            ProtoConverter.toActionType(action.getActionType()));
            AUTOMATION$NotifyConfiguration$Builder notifyActionBuilder =
                    AUTOMATION$NotifyConfiguration.newBuilder();
            // Every action gets a notify configuration carrying the update's email addresses,
            // whatever its action type.
            notifyActionBuilder.addAllAlertEmailAddress(action.getNotifyEmailAddressList());
            actionBuilder.addObsoleteAction(individualActionBuilder.setNotifyConfig(notifyActionBuilder));
        }
        return newConfig.build();
    }

    @Override
    public void regenerateDatabase(MGMTAPI$RegenerateDatabaseRequest request) {
        // Volume accounting is rebuilt at high priority and schema updates run at normal priority.
        // Both create a task targeting just the one database identifier from the request. Every
        // other database type is rejected.
        switch (request.getDatabaseType()) {
        case VOLUME_ACCOUNTING:
            createTask(MGMTAPI$TaskType.REACCOUNT_VOLUMES, null, null, null, null, null, null,
                    Collections.emptyList(), Arrays.asList(request.getDatabaseIdentifier()), null,
                    MGMTAPI$TaskPriority.HIGH);
            break;
        case UPDATE_SCHEMA:
            createTask(MGMTAPI$TaskType.UPDATE_DATABASE_SCHEMA, null, null, null, null, null, null,
                    Collections.emptyList(), Arrays.asList(request.getDatabaseIdentifier()), null,
                    MGMTAPI$TaskPriority.NORMAL);
            break;
        default:
            RpcChecks.checkArgument(false,
                    "Database regeneration is not yet supported for index " + request.getDatabaseType(),
                    new Object[0]);
            break;
        }
    }


    @Override
    public List getDeviceIds(String uuid) {
        List<Long> result = Lists.newArrayList();
        
        DIRREGISTRY$GetStorageDevicesRequest$Builder builder =
                DIRREGISTRY$GetStorageDevicesRequest.newBuilder().setOnlyAvailable(false);
        DIRREGISTRY$GetStorageDevicesResponse deviceResponse =
                registryClient.getStorageDevices(builder.build());
        // Unavailable devices are included because the request does not restrict to available
        // ones. A device matches if any of its contents names the uuid as its current or last-seen
        // service. The uuid must not be null once any device has content.
        for (DIRREGISTRY$StorageDeviceState dev : deviceResponse.getDeviceList()) {

            boolean usesUuid = false;
            for (DIRREGISTRY$StorageDeviceState$Content content : dev
                    .getContentList()) {
                if (uuid.equals(content.getServiceUuid())
                        || uuid.equals(content.getLastSeenServiceUuid())) {
                    usesUuid = true;
                    // Stops at the first matching content so each device id is added once.
                    break;
                }
            }
            
            if (usesUuid) {
                result.add(dev.getDeviceId());
            }
        }
        return result;
    }

    @Override
    public List getLabels(MGMTAPI$Label$Namespace namespace, String filterEntityId,
            MGMTAPI$Label$EntityType filterEntityType, String labelName) {
        // Enums are mapped between the API and label protos by number, so both enum definitions
        // must keep matching numbers. An unmatched number makes forNumber return null, which the
        // protobuf builder rejects. The namespace must not be null; the three filters are optional
        // and are left unset when null.
        LABEL$GetLabelsRequest$Builder builder = LABEL$GetLabelsRequest.newBuilder().setNamespace(
                LABEL$Label$Namespace.forNumber(namespace.getNumber()));
        if (filterEntityId != null) {
            builder.setFilterEntityId(filterEntityId);
        }
        if (labelName != null) {
            builder.setLabelName(labelName);
        }
        if (filterEntityType != null) {
            builder.setFilterEntityType(
                    LABEL$Label$EntityType.forNumber(filterEntityType.getNumber()));
        }

        final List<LABEL$Label> labels = labelClient.getLabels(builder.build()).getLabelList();

        List<MGMTAPI$Label> result = Lists.newArrayList();
        for (LABEL$Label l : labels) {
            result.add(MGMTAPI$Label.newBuilder().setEntityIdBytes(l.getEntityIdBytes()).setNameBytes(
                    l.getNameBytes()).setValueBytes(l.getValueBytes()).setNamespace(
                            MGMTAPI$Label$Namespace.forNumber(l.getNamespace().getNumber())).setEntityType(
                                    MGMTAPI$Label$EntityType.forNumber(l.getEntityType().getNumber())).build());
        }
        return result;
    }

    /**
     * Every label is checked before any is converted, so one bad label rejects the whole batch and
     * nothing reaches the label service. The input is iterated twice, here and again when the lazy
     * Guava transform view is consumed, so it must be re-iterable and not a one-shot iterator.
     */
    private static Iterable validateLabels(Iterable labels) {
        for (MGMTAPI$Label l : (Iterable<MGMTAPI$Label>) labels) {
            RpcChecks.checkArgument(!Strings.isNullOrEmpty(l.getName()), "Label name is missing: " + l.toString(),
                    new Object[0]);
            RpcChecks.checkArgument(!Strings.isNullOrEmpty(l.getEntityId()),
                    "Enitity Id on label " + l.getName() + " is missing", new Object[0]);
            RpcChecks.checkArgument(l.hasEntityType(), "Enitity Type on label " + l.getName() + " is missing",
                    new Object[0]);
            RpcChecks.checkArgument(l.hasNamespace(), "Namespace on label " + l.getName() + " is missing",
                    new Object[0]);
        }
        // Iterables.transform returns a lazy view, so conversion happens only when addAllLabel
        // walks it.
        return Iterables.transform(labels, new PlainLabelConverter());
    }

    @Override
    public void setLabels(Iterable labels) {
        LABEL$SetLabelsRequest$Builder builder =
                LABEL$SetLabelsRequest.newBuilder().addAllLabel(validateLabels(labels));

        labelClient.setLabels(builder.build());
    }
}

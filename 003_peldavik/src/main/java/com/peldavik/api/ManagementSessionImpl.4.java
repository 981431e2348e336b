package com.peldavik.api;
import static com.google.protobuf.TextFormat.printToUnicodeString;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.google.common.base.Strings;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.ACCOUNTING.Entity;
import com.peldavik.proto.ACCOUNTING.GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING.GetAccountingResponse;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATION.GetAlertStatsRequest;
import com.peldavik.proto.AUTOMATION.GetAlertStatsResponse;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CONFIGURATION.GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION.SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRREGISTRY.GetDeviceStatsRequest;
import com.peldavik.proto.DIRREGISTRY.GetDeviceStatsResponse;
import com.peldavik.proto.DIRREGISTRY.GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY.ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES.GetVolumeCountResponse;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPI.GetTaskCountResponse;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI.ConfigurationType;
import com.peldavik.proto.MGMTAPI.ConfigureRuleRequest;
import com.peldavik.proto.MGMTAPI.ConfigureRuleResponse;
import com.peldavik.proto.MGMTAPI.CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI.CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.MGMTAPI.DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI.GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI.GetRulesRequest;
import com.peldavik.proto.MGMTAPI.GetRulesResponse;
import com.peldavik.proto.MGMTAPI.GetSystemStatisticsResponse;
import com.peldavik.proto.MGMTAPI.GetUnformattedDevicesRequest;
import com.peldavik.proto.MGMTAPI.GetUnformattedDevicesResponse;
import com.peldavik.proto.MGMTAPI.RuleAction;
import com.peldavik.proto.MGMTAPI.SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI.SystemStatistics;
import com.peldavik.proto.MGMTAPI.VolumeConfiguration;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERMGMT;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.rpc.ArgumentChecks;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Implements ManagementSession by translating management API messages to and from the per-service
 * RPC clients below.
 */
class ManagementSessionImpl implements ManagementSession
{
    /**
     * The default limit is 10*1024*1024 = 10,485,760 bytes, readable under the key given here.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant(
        "api.fileMetadataDump.segmentDumpSizeLimit", 10*1024*1024);


    private final MAINTENANCEAPIServiceClient maintenanceApiClient;
    private final DIRREGISTRYServiceClient registryClient;
    private final DIRVOLUMESServiceClient dirVolumesClient;
    private final AUTOMATIONServiceClient automationClient;
    private final CONFIGURATIONServiceClient configurationClient;
    private final ACCOUNTINGServiceClient accountingClient;
    private final USERMGMTServiceClient userManagementClient;
    private final ClientListCache clientListCache;






    @Override
    public GetSystemStatisticsResponse getSystemStatistics()
    {
        // Each group of statistics is fetched in its own try block, so a failing or forbidden call
        // leaves only its own fields at their defaults. The rest of the response is still filled
        // and returned.
        GetSystemStatisticsResponse.Builder result = GetSystemStatisticsResponse.newBuilder();
        SystemStatistics.Builder systemStatisticsBuilder = SystemStatistics.newBuilder();

        try
        {
            final GetDeviceStatsResponse deviceStats =
                 registryClient.getDeviceStats(
                    GetDeviceStatsRequest.getDefaultInstance());
            systemStatisticsBuilder.setUnassociatedDeviceCount(deviceStats.getUnassociatedDeviceCount());
            systemStatisticsBuilder.setUnavailableDeviceCount(deviceStats.getUnavailableDeviceCount());
            systemStatisticsBuilder.setRegisteredDeviceCount(deviceStats.getRegisteredDeviceCount());
            systemStatisticsBuilder.setDecommissionedDevice(deviceStats.getDecommissionedDevice());
            systemStatisticsBuilder.setDefectiveDeviceCount(deviceStats.getDefectiveDeviceCount());
            systemStatisticsBuilder.setUnmountedAvailableDeviceCount(deviceStats.getUnmountedAvailableDeviceCount());
            systemStatisticsBuilder.setNotOnlineEmptyUndefectiveDeviceCount(deviceStats.getNotOnlineEmptyUndefectiveDeviceCount());
            systemStatisticsBuilder.setOfflineUndefectiveDeviceCount(deviceStats.getOfflineUndefectiveDeviceCount());
            systemStatisticsBuilder.setOnlineUnavailableUndefectiveDeviceCount(deviceStats.getOnlineUnavailableUndefectiveDeviceCount());

            // If this call fails, the device counts set above are kept and only the unformatted
            // count stays unset.
            final GetUnformattedDevicesResponse unformattedDevices = getUnformattedDevices(GetUnformattedDevicesRequest.getDefaultInstance());
            systemStatisticsBuilder.setUnformattedDeviceCount(unformattedDevices.getUnformattedDeviceCount());
        }
        catch (AccessDeniedException e)
        {
            // ignored
        }
        catch (PBRPCException e)
        {
            // Access denial can arrive either as AccessDeniedException or as a PBRPCException with
            // ACCESS_DENIED. Both are silent, so a caller without rights gets zeros instead of
            // errors.
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "getDeviceStats failed: %s", e.getMessage());
            }
        }

        try
        {
            final Map<String, SystemMetric> capacityMetrics =
                getSystemMetric(UIMetrics.DashboardMetric.DATA_DEVICE_CAPACITY.getValue(),
                    null);

            final Map<String, SystemMetric> usageMetrics =
                getSystemMetric(UIMetrics.DashboardMetric.DATA_DEVICE_USAGE.getValue(),
                    null);

            if (capacityMetrics !=null && !capacityMetrics.isEmpty())
            {
                // Only the first entry of the metric map and the first sample in it are used.
                // longValue() truncates any fractional part of the sample.
                final SystemMetric capacity = capacityMetrics.values().iterator().next();
                if (capacity !=null && capacity.values != null && !capacity.values.isEmpty())
                {
                    final List<Double> totalPhysicalCapacityValues = capacity.values;
                    systemStatisticsBuilder.setTotalPhysicalCapacity(capacity.values.get(0).longValue());
                    // Physical capacity is set both inside the statistics and at the top level of
                    // the response.
                    result.setTotalPhysicalCapacity(capacity.values.get(0).longValue());
                }
            }

            if (usageMetrics !=null && !usageMetrics.isEmpty())
            {
                final SystemMetric usage = usageMetrics.values().iterator().next();
                if (usage !=null && usage.values != null && !usage.values.isEmpty())
                {
                    final List<Double> totalPhysicalUsageValues = usage.values;
                    systemStatisticsBuilder.setTotalPhysicalUsage(usage.values.get(0).longValue());
                    result.setTotalPhysicalUsage(usage.values.get(0).longValue());
                }
            }

            final GetAccountingResponse accountingResponse =
                 accountingClient.getAccounting(
                    GetAccountingRequest.newBuilder().addEntityScope(
                        Entity.newBuilder().setType(Entity.Type.SYSTEM)).build());
            // Logical usage is the sum of HDD, SSD and NVMe allocated bytes of the first entity
            // usage, which is the SYSTEM scope requested above.
            systemStatisticsBuilder.setTotalLogicalUsage(
                accountingResponse.getEntityUsage(0).getUsage().getHddAllocatedBytes() +
                    accountingResponse.getEntityUsage(0).getUsage().getSsdAllocatedBytes() +
                    accountingResponse.getEntityUsage(0).getUsage().getNvmeAllocatedBytes());

            // Logical capacity is estimated as a third of physical capacity, e.g. 300 TB physical
            // gives 100 TB logical. This step relies on physical capacity having been set above in
            // the same try block. If capacity metrics were missing, physical capacity stays 0, so
            // logical capacity is also 0.
            systemStatisticsBuilder.setTotalLogicalCapacity(systemStatisticsBuilder.getTotalPhysicalCapacity() / 3);
            // If the estimate does not exceed the logical usage, the raw physical capacity is
            // reported instead. For example, 300 TB physical gives an estimate of 100 TB; with 120
            // TB used, logical capacity becomes 300 TB.
            if (systemStatisticsBuilder.getTotalLogicalCapacity() <= systemStatisticsBuilder.getTotalLogicalUsage()) {
              systemStatisticsBuilder.setTotalLogicalCapacity(systemStatisticsBuilder.getTotalPhysicalCapacity());
            }
        }
        catch (AccessDeniedException e)  // ignored
        {
        }
        catch (PBRPCException e)
        {
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "get system capacity and usage data failed, because %s", e.getMessage());
            }
        }

        try
        {
            // tasks
            final GetTaskCountResponse taskCount =
                maintenanceApiClient.getTaskCount(
                    MAINTENANCEAPI.GetTaskCountRequest.getDefaultInstance());
            // Task states are converted to their API values. One entry is added per count
            // returned, in response order.
            for (GetTaskCountResponse.TaskCount count : taskCount.getTaskCountList())
            {
                systemStatisticsBuilder.addTaskCounts(SystemStatistics.TaskCount.newBuilder()
                    .setTaskCount(count.getTaskCount())
                    .setTaskState(ProtoConverter.taskStateToApi(count.getTaskState()))
                    .setHasErrors(count.getHasErrors()));
            }

        }
        catch (AccessDeniedException e)
        {
            // ignored
        }
        catch (PBRPCException e)
        {
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "get task count failed, because %s", e.getMessage());
            }
        }

        // volumes
        try
        {
            final GetVolumeCountResponse volumeCount =
                 dirVolumesClient.getVolumeCount(DIRVOLUMES.GetVolumeCountRequest.getDefaultInstance());
            // Volume count comes straight from the directory volume service.
            systemStatisticsBuilder.setVolumeCount(volumeCount.getVolumeCount());
        }
        catch (AccessDeniedException e)
        {
            // ignored
        }
        catch (PBRPCException e)
        {
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "get volume count failed, because %s", e.getMessage());
            }
        }

        // alerts
        try
        {
            final GetAlertStatsResponse alertsResponse =
                 automationClient.getAlertStats(GetAlertStatsRequest.getDefaultInstance());
            // Alert counts are copied field by field from the automation service's alert
            // statistics.
            systemStatisticsBuilder.setAcknowledgedAlertCount(alertsResponse.getAcknowledgedAlertCount());
            systemStatisticsBuilder.setSilencedAlertCount(alertsResponse.getSilencedAlertCount());
            systemStatisticsBuilder.setActiveInfoAlertCount(alertsResponse.getActiveInfoAlertCount());
            systemStatisticsBuilder.setActiveWarnAlertCount(alertsResponse.getActiveWarnAlertCount());
            systemStatisticsBuilder.setActiveErrorAlertCount(alertsResponse.getActiveErrorAlertCount());
        }
        catch (AccessDeniedException e)
        {
            // ignored
        }
        catch (PBRPCException e)
        {
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "get alert statistics failed, because %s", e.getMessage());
            }
        }

            // clients
        try
        {
            // A failure here leaves the client count at its default.
            systemStatisticsBuilder.setClientCount(clientListCache.getClientCount());
        }
        catch (AccessDeniedException e)
        {
            // ignored
        }
        catch (PBRPCException e)
        {
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "get client count failed, because %s", e.getMessage());
            }
        }

        // registered services
        try
        {
            final List<ServiceDescription> serviceList =
                 registryClient.getServices(GetServicesRequest.newBuilder().build()).getServiceList();

            int availableServiceCount = 0;
            int unavailableServiceCount = 0;
            for (ServiceDescription s :serviceList)
            {
                // Clients are excluded here because they are counted separately from the client
                // list cache. These two counts cover non-client services only.
                if (s.getServiceType() == NetworkServiceRegistration.ServiceType.CLIENT)
                {
                    continue;
                }
                if (s.getIsAvailable())
                    availableServiceCount++;
                else
                    unavailableServiceCount++;
            }
            systemStatisticsBuilder.setAvailableServiceCount(availableServiceCount);
            systemStatisticsBuilder.setUnavailableServiceCount(unavailableServiceCount);

        }
        catch (AccessDeniedException e)
        {
            // ignored
        }
        catch (PBRPCException e)
        {
            if (e.getErrorType() != RPC.ErrorType.ACCESS_DENIED)
            {
                logMessage(6, this, "get service count failed, because %s", e.getMessage());
            }
        }

        result.setStatistics(systemStatisticsBuilder);
        return result.build();
    }

    @Override
    public ConfigureRuleResponse configureRule(ConfigureRuleRequest configureRuleRequest)
    {
        AUTOMATION.ConfigureRuleRequest.Builder cfgRequestBuilder = AUTOMATION.ConfigureRuleRequest.newBuilder();
        cfgRequestBuilder.setRuleIdentifier(configureRuleRequest.getRuleIdentifier());
        // Only the fields present in the request are copied, so absent fields are not sent to the
        // automation service.
        if (configureRuleRequest.hasSetAlertConfiguration())
        {
            cfgRequestBuilder.setSetAlertConfig(ProtoConverter.alertConfigurationFromApi(configureRuleRequest.getSetAlertConfiguration()));
        }
        if (configureRuleRequest.hasSetSensorIdentifier())
        {
            cfgRequestBuilder.setSetSensorIdentifier(configureRuleRequest.getSetSensorIdentifier());
        }
        if (configureRuleRequest.getSetSensorParametersCount() > 0)
        {
            cfgRequestBuilder.addAllSetSensorParameters(configureRuleRequest.getSetSensorParametersList());
        }
        // Each action is converted on its own, and a notify configuration is attached only when
        // the action lists at least one email address.
        if (configureRuleRequest.getObsoleteSetActionsCount() > 0)
        {
            AUTOMATION.ActionDescriptor.Builder actionDescriptorBuilder = AUTOMATION.ActionDescriptor.newBuilder();
            for (RuleAction ra : configureRuleRequest.getObsoleteSetActionsList())
            {
                final AUTOMATION.IndividualAction.Builder individualActionBuilder =
                    AUTOMATION.IndividualAction.newBuilder()
                    .setActionType(ProtoConverter.actionTypeFromApi(ra.getActionType()));
                if (ra.getNotifyEmailAddressCount() > 0)
                {
                    individualActionBuilder.setNotifyConfig(
                        AUTOMATION.NotifyConfiguration.newBuilder().addAllAlertEmailAddress(ra.getNotifyEmailAddressList()));
                }
                actionDescriptorBuilder.addObsoleteAction(individualActionBuilder.build());
            }
            cfgRequestBuilder.setObsoleteSetActions(actionDescriptorBuilder);
        }
        automationClient.configureRule(cfgRequestBuilder.build());
        // The response carries no data. A failure can only surface as an exception from the call
        // above.
        return ConfigureRuleResponse.newBuilder().build();
    }

    @Override
    public GetRulesResponse getRules(GetRulesRequest getRulesRequest)
    {
        final AUTOMATION.GetRulesResponse rules =
             automationClient.getRules(AUTOMATION.GetRulesRequest.getDefaultInstance());
        GetRulesResponse.Builder builder = GetRulesResponse.newBuilder();
        // Every rule is fetched and converted one by one, in the order the automation service
        // returns them.
        for (AUTOMATION.RuleDescriptor rd: rules.getRuleList())
        {
            builder.addRule(ProtoConverter.ruleToApi(rd));
        }
        return builder.build();
    }



    @Override
    public VolumeConfiguration getEffectiveVolumeConfiguration(String volumeIdentifier, String userId)
    {
        return MGMTAPI.VolumeConfiguration.newBuilder().
            setVolumeMetadataConfiguration(MGMTAPI.VolumeMetadataConfiguration.newBuilder()
                .setReplicationFactor(1))
            .build();
    }

    /**
     * Returns the first configuration of @type in text format, optionally
     * restricted to the configuration @key.
     */
    @Override
    public String exportConfiguration(ConfigurationType type, String key)
    {
        GetGlobalConfigurationRequest.Builder requestBuilder =
            GetGlobalConfigurationRequest.newBuilder();
        requestBuilder.setConfiguration(ProtoConverter.convertFromApi(type));
        // A null or empty key leaves the key unset, so no key restriction is applied.
        if (!Strings.isNullOrEmpty(key)) {
            requestBuilder.setKey(key);
        }

        GetGlobalConfigurationResponse response =
            configurationClient.getGlobalConfiguration(requestBuilder.build());
        // Response kinds are checked in this fixed order, and the first one present wins. For
        // repeated kinds only element 0 is exported. An empty string is returned when the response
        // holds none of them.
        if (response.hasSystemConfiguration()) {
            return printToUnicodeString(ProtoConverter.systemConfigurationToApi(response.getSystemConfiguration()));
        }
        if (response.hasFailureDomains()) {
            return printToUnicodeString(ProtoConverter.failureDomainsToApi(response.getFailureDomains()));
        }
        if (response.getUserConfigurationCount() > 0) {
            return printToUnicodeString(ProtoConverter.userConfigurationToApi(response.getUserConfiguration(0)));
        }
        if (response.getQuotaPoolCount() > 0) {
            return printToUnicodeString(ProtoConverter.quotaPoolToApi(response.getQuotaPool(0)));
        }
        if (response.getRuleDescriptorCount() > 0) {
            return printToUnicodeString(ConfigProtoConverter.ruleConfigurationToApi(response.getRuleDescriptor(0)));
        }
        if (response.getVirtualIpsCount() > 0) {
            return printToUnicodeString(ConfigProtoConverter.convertToApi(response.getVirtualIps(0)));
        }

        return "";
    }

    @Override
    public GetConfigurationResponse getConfigurations(ConfigurationType type, String key)
    {
        GetGlobalConfigurationRequest.Builder requestBuilder =
            GetGlobalConfigurationRequest.newBuilder();
        // A null type or key leaves that field unset. Unlike exportConfiguration, an empty key is
        // still sent as a key.
        if (type !=null) {
            requestBuilder.setConfiguration(ProtoConverter.convertFromApi(type));
        }
        if (key !=null) {
            requestBuilder.setKey(key);
        }

        GetGlobalConfigurationResponse protoConfiguration =
            configurationClient.getGlobalConfiguration(requestBuilder.build());

        return ProtoConverter.configurationResponseToApi(protoConfiguration);

    }

    @Override
    public void setConfiguration(SetConfigurationRequest peldavikConfiguration)
        throws IOException
    {
        final ConfigurationType configurationType = peldavikConfiguration.getConfigurationType();
        final String configurationName = peldavikConfiguration.getConfigurationName();

        SetGlobalConfigurationRequest.Builder requestBuilder =
            SetGlobalConfigurationRequest.newBuilder()
                                         .setConfiguration(
                                             ProtoConverter.convertFromApi(configurationType))
                                         .setKey(configurationName);
        // Only the types below are accepted. Any other type throws IllegalArgumentException before
        // any request is sent.
        switch(configurationType)
        {
            case RULE_CONFIGURATION:
                // Rule configuration is read-modify-write: the current rule is fetched, the
                // requested changes are applied to it, and the whole descriptor is sent back.
                AUTOMATION.RuleDescriptor rd = getRule(
                            peldavikConfiguration.getRuleConfiguration().getRuleIdentifier());
                rd = applyRuleConfiguration(rd, peldavikConfiguration.getRuleConfiguration());
                requestBuilder.setRuleDescriptor(rd);
                break;
            case USER:
                requestBuilder
                    .setUserConfiguration(
                        ProtoConverter.userConfigurationFromApi(peldavikConfiguration.getUserConfiguration()));
                break;
            case VIRTUAL_IP:
                requestBuilder.setVirtualIps(
                    ConfigProtoConverter.convertFromApi(peldavikConfiguration.getVirtualIps()));
                break;
            case FAILURE_DOMAINS:
                requestBuilder.setFailureDomains(
                    ProtoConverter.failureDomainsFromApi(peldavikConfiguration.getFailureDomainConfiguration()));
                break;
            case SYSTEM_CONFIGURATION:
                requestBuilder.setSystemConfiguration(
                    ProtoConverter.systemConfigurationFromApi(peldavikConfiguration.getSystemConfiguration()));
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + configurationType.toString());
        }
        configurationClient.setGlobalConfiguration(requestBuilder.build());
    }

    @Override
    public void deleteConfiguration(ConfigurationType type, String key)
    {
        // Deletion is sent as a set request that carries only the type and the key, with no
        // configuration body.
        SetGlobalConfigurationRequest.Builder requestBuilder =
            SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(type))
                .setKey(key);
        configurationClient.setGlobalConfiguration(requestBuilder.build());
    }

    @Override
    public MGMTAPI.UserConfiguration createUser(MGMTAPI.CreateUserRequest createUserRequest)
    {
        // Returns the created user's configuration, converted back to the API type.
        USERMGMT.CreateUserResponse response = userManagementClient.createUser(ProtoConverter.convertFromApi(createUserRequest));
        return ProtoConverter.userConfigurationToApi(response.getUserConfiguration());
    }

    @Override
    public CreateAccessKeyCredentialsResponse createAccessKeyCredentials(CreateAccessKeyCredentialsRequest request)
    {
        USERMGMT.CreateAccessKeyCredentialsResponse response =
            userManagementClient.createAccessKeyCredentials(ProtoConverter.convertFromApi(request));
        return ProtoConverter.convertToApi(response);
    }

    @Override
    public void deleteAccessKeyCredentials(DeleteAccessKeyCredentialsRequest request)
       {
        userManagementClient.deleteAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    @Override
    public MGMTAPI.UserConfiguration updateUser(MGMTAPI.UpdateUserRequest updateUserRequest)
    {
        // Returns the user configuration as it stands after the update, converted back to the API
        // type.
        USERMGMT.UpdateUserResponse userResponse = userManagementClient.updateUser(ProtoConverter.convertFromApi(updateUserRequest));
        return ProtoConverter.userConfigurationToApi(userResponse.getUserConfiguration());
    }

    @Override
    public void deleteUser(String userId)
       {
        // A null or empty user ID is rejected before any request is sent. The ID is passed on as
        // the user name.
        ArgumentChecks.checkArgument(!Strings.isNullOrEmpty(userId), "The user ID must not be empty for delete operation.");
        userManagementClient.deleteUser(USERMGMT.DeleteUserRequest.newBuilder()
            .setUserName(userId).build());
    }

}

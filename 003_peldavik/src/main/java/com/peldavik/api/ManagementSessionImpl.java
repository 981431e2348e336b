package com.peldavik.api;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.api.supportdump.DumpFiles;
import com.peldavik.api.supportdump.ServiceDumpManager;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.MaintenanceClientFactory;
import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.clients.VolumeService;
import com.peldavik.common.queryengine.QueryQueue;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRREPLICATIONServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.NETWORKTESTMGMTServiceClient;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RequestContext;
import com.peldavik.rpc.RetryOptions;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves management calls by forwarding them to per-service clients that are all created once in
 * the constructor.
 */
class ManagementSessionImpl implements ManagementSession {
    private static final LongConstant segmentDumpSizeLimit = new LongConstant(
            "api.fileMetadataDump.segmentDumpSizeLimit", 10 * 1024 * 1024);
    /**
     * Host name reported for a device whose contents carry no hostname.
     */
    private static final String NOT_REGISTERED_HOSTNAME = "not registered";

    /**
     * Map key for samples that are not split by qualifier.
     */
    private static final String DEFAULT_QUALIFIER = "default";

    private static final int DEFAULT_TIMEOUT = 504;
    private static final RetryOptions.RetryBehavior INTERACTIVE_RETRY_BEHAVIOR = RetryOptions.RetryBehavior.INTERACTIVE;
    private static final Function<MGMTAPI.Label, Label> RESPONSE_CONVERTER = new LabelConverter();


    private final ChannelFactory channelFactory;
    private final RequestContext requestContext;
    private int pendingCount;
    private final ClientFactory channelStore;
    private final StorageClientFactory clientCache;
    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;
    private final QueryQueue queryQueue;
    private final MAINTENANCEAPIServiceClient maintenanceApiClient;

    private final DIRVOLUMESServiceClient dirVolumesClient;


    private final REGISTRYRESOLVERServiceClient registryResolverClient;
    private final DIRREPLICATIONServiceClient dirReplicationClient;

    private final MetricsDataSourceServiceClient metricsClient;
    private final AUTOMATIONServiceClient automationClient;

    private final CONFIGURATIONServiceClient configurationClient;
    private final QUOTAServiceClient quotaClient;
    private final ACCOUNTINGServiceClient accountingClient;
    private final TENANTServiceClient tenantClient;

    private final CERTIFICATEServiceClient certificateClient;

    private final USERMGMTServiceClient userManagementClient;

    private final LABELServiceClient labelClient;

    private final ExportableLabelsFilter exportableLabelsFilter;
    private final POLICIESServiceClient policiesClient;

    private final NOTIFICATIONSServiceClient notificationsClient;

    private final KEYSTOREServiceClient keystoreClient;

    private final NETWORKTESTMGMTServiceClient networkTestClient;

    private final SystemMetricsCache systemMetricsCache;
    private final ClientListCache clientListCache;
    private final DumpFiles sessionListener;
    private final ServiceDumpManager serviceDumpManager;
    private final MetadataClientFactory deviceCache;
    private final VolumeService bucketVolumeService;
    private final BucketManager bucketService;

    ManagementSessionImpl(RequestContext requestContext, ChannelFactory channelFactory,
                          DumpFiles sessionListener, ServiceDumpManager
                                  serviceDumpManager) {
        this(requestContext, channelFactory, sessionListener,
                serviceDumpManager, new RegistryClientFactory(channelFactory));
    }

    /**
     * Every service client is built with the interactive retry behaviour. The factory can be
     * injected; the other constructor builds one from the channel factory.
     */
    ManagementSessionImpl(RequestContext requestContext, ChannelFactory channelFactory,
                          DumpFiles sessionListener, ServiceDumpManager
                                  serviceDumpManager, RegistryClientFactory
            registryClientFactory) {
        this.channelFactory = channelFactory;
        this.requestContext = requestContext;
        this.channelStore = new ClientFactory(channelFactory);
        this.clientCache = new StorageClientFactory(channelFactory);
        this.maintenanceApiClient = new MaintenanceClientFactory(channelFactory)
                .createApiClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.registryClient = registryClientFactory
                .newDirRegistryClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.healthManagerClient = registryClientFactory
                .newHealthManagerClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.dirVolumesClient = registryClientFactory
                .newDirVolumesClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.registryResolverClient = registryClientFactory
                .newRegistryResolverClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.dirReplicationClient =
                registryClientFactory.newDirReplicationClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.metricsClient = registryClientFactory.newMetricsDataSourceClient
                (INTERACTIVE_RETRY_BEHAVIOR);

        this.automationClient = registryClientFactory.newAutomationClient
                (INTERACTIVE_RETRY_BEHAVIOR);

        this.configurationClient = registryClientFactory
                .newConfigurationClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.quotaClient = registryClientFactory.newQuotaClient(INTERACTIVE_RETRY_BEHAVIOR);
        this.accountingClient = registryClientFactory.newAccountingClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.tenantClient = registryClientFactory.newTenantClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.certificateClient = registryClientFactory.newCertificateClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.labelClient = registryClientFactory.newLabelClient(INTERACTIVE_RETRY_BEHAVIOR);
        // Needs labelClient assigned above.
        this.exportableLabelsFilter = new ExportableLabelsFilter(labelClient);

        this.policiesClient = registryClientFactory.newPoliciesClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.notificationsClient = registryClientFactory.newNotificationsClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.keystoreClient =  registryClientFactory.keystoreClient(INTERACTIVE_RETRY_BEHAVIOR);

        this.networkTestClient = registryClientFactory.newNetworkTestMgmtClient(INTERACTIVE_RETRY_BEHAVIOR);

        // Must follow the assignments of dirVolumesClient and channelStore, which it reads.
        // bucketService in turn needs bucketVolumeService.
        this.bucketVolumeService = new VolumeService(this.dirVolumesClient, this.channelStore,
                INTERACTIVE_RETRY_BEHAVIOR);
        this.bucketService = new BucketManager(registryClientFactory
                .newDirBucketsClient(INTERACTIVE_RETRY_BEHAVIOR), bucketVolumeService);

        this.userManagementClient = registryClientFactory
                .newUserMgmtClient(INTERACTIVE_RETRY_BEHAVIOR);

        // Needs channelStore assigned above.
        this.deviceCache = new MetadataClientFactory(channelStore);

        this.systemMetricsCache = new SystemMetricsCache(metricsClient);
        // Needs registryClient and metricsClient assigned above.
        this.clientListCache = new ClientListCache(registryClient, metricsClient);
        this.sessionListener = sessionListener;
        this.serviceDumpManager = serviceDumpManager;
        this.queryQueue = new QueryQueue();
    }

    @Override
    public String getReleaseVersion() {
        return "3.25 (4fbbd59204)";
    }


    @Override
    public Map<String, SystemMetric> getSystemMetric(String metricName, List<String> qualifiers) {
        if (Strings.isNullOrEmpty(metricName)) {
            throw new IllegalArgumentException("Metric name is not specified. Cannot get metric.");
        }

        UIMetrics.MetricBundle metricBundle = null;
        for (UIMetrics.MetricBundle bundle : UIMetrics.MetricBundle.values()) {
            final List<String> metricNamesForMetricBundle = SystemMetricsCache
                    .getMetricNamesForMetricBundle(bundle);
            if (metricNamesForMetricBundle != null && metricNamesForMetricBundle.contains(metricName)) {
                metricBundle = bundle;
                break;
            }
        }
        if (metricBundle == null) {
            // unsupported metric
            return null;
        }

        // This bundle rejects a null qualifier list. An empty list passes this check but is then
        // treated like no filter, because binnedQualifiers stays null.
        if (metricBundle == UIMetrics.MetricBundle.CLIENT_DETAILS_BY_QUALIFIER && qualifiers == null) {
            return null;
        }

        Set<String> binnedQualifiers = null;
        if (qualifiers != null && !qualifiers.isEmpty()) {
            binnedQualifiers = new HashSet<>(qualifiers);
        }

        final MetricsDataSource.PollResponse response = systemMetricsCache.getSystemMetricsForBundle(
                metricBundle, binnedQualifiers);

        if (response == null || response.getStreamCount() <= 0) {
            return null;
        }

        return toMetricMap(metricName, binnedQualifiers, response);
    }

    /**
     * Turns one named stream of a poll response into a map keyed by qualifier. If the stream is
     * absent or has no samples, the map holds a single entry keyed by null with an empty value
     * list. This method therefore never returns an empty map; only getSystemMetric returns null.
     */
    static Map<String, SystemMetric> toMetricMap(final String metricName, final Set<String> binnedQualifiers,
            final MetricsDataSource.PollResponse response) {
        Map<String, SystemMetric> result = Maps.newHashMap();
        // ensure that there is at least one sample in the response
        Metrics.MetricStream selectedResponseMetric = null;
        for (Metrics.MetricStream metric : response.getStreamList()) {
            if (metric.getName().equals(metricName)) {
                selectedResponseMetric = metric;
                break;
            }
        }

        if (selectedResponseMetric == null || selectedResponseMetric.getSampleList().isEmpty()) {
            result.put(null, SystemMetric.createWithDoubleValues(metricName, 0, Lists.<Double>newArrayList()));
            return result;
        }

        for (Metrics.ValueSample valueSample : selectedResponseMetric.getSampleList()) {
            String qualifier = DEFAULT_QUALIFIER;
            final List<String> qualifiersList = valueSample.getQualifierList();
            // Samples are split by qualifier only when the caller asked for qualifiers and the
            // sample's first qualifier is non-empty. Otherwise they all go under "default", where
            // later samples overwrite earlier ones. A sample with several requested qualifiers is
            // added once under each. A sample that matches none of them is dropped.
            boolean shouldHaveQualifierValues = binnedQualifiers != null
                    && !binnedQualifiers.isEmpty() && !qualifiersList.isEmpty()
                    && !valueSample.getQualifier(0).isEmpty();
            if (shouldHaveQualifierValues) {
                for (String qualifierCandidate : qualifiersList) {
                    if (binnedQualifiers.contains(qualifierCandidate)) {
                        addSampleToMap(metricName, qualifierCandidate, valueSample, result);
                    }
                }
            } else {
                addSampleToMap(metricName, qualifier, valueSample, result);
            }
        }

        return result;
    }

    /**
     * Adds one sample to the result under the given key. Metrics listed in
     * metricsWithQualifiersValues accumulate every sample that has qualifiers and a non-negative
     * double into one list per key. A negative or missing double falls through to the plain
     * branches below. There, put replaces any earlier entry for the key, so the last sample with
     * that key wins.
     */
    static void addSampleToMap(final String metricName, final String qualifier,
            final Metrics.ValueSample valueSample, Map<String, SystemMetric> result) {
        List<String> qualifiersList = valueSample.getQualifierList();
        if (UIMetrics.metricsWithQualifiersValues().contains(metricName)
                && !qualifiersList.isEmpty() && valueSample.hasDoubleValue()
                && valueSample.getDoubleValue() >= 0) {
            SystemMetric systemMetric = result.get(qualifier);
            if (systemMetric == null) {
                // new system metric
                systemMetric = SystemMetric.createWithQualifiersValues(metricName, 0,
                        Lists.newArrayList(
                                new SystemMetric.QualifiersValue(qualifiersList, valueSample.getDoubleValue())));
                result.put(qualifier, systemMetric);
            } else {
                // add qualifiersValue to existing system metric
                systemMetric.qualifiersValues.add(
                        new SystemMetric.QualifiersValue(qualifiersList, valueSample.getDoubleValue()));
            }
            return;
        }

        // Branch order sets priority when a sample carries several kinds of value: double, then
        // time series, then counter map, then text. A sample with none of them adds nothing. Only
        // the time series passes a real interval; the others use 0.
        if (valueSample.hasDoubleValue()) {
            result.put(qualifier, SystemMetric.createWithDoubleValues(metricName,
                    0 /* no interval */, Lists.<Double>newArrayList(valueSample.getDoubleValue())));
        } else if (valueSample.hasTimeSeries()) {
            result.put(qualifier, SystemMetric.createWithDoubleValues(metricName,
                    valueSample.getTimeSeries().getIntervalMs(), valueSample.getTimeSeries().getValueList()));
        } else if (valueSample.hasCounterMap()) {
            result.put(qualifier, SystemMetric
                    .createWithCounterMapValues(metricName, 0, valueSample.getCounterMap()));
        } else if (valueSample.hasTextValue()) {
            result.put(qualifier, SystemMetric.createWithStringValues(metricName, 0,
                    Lists.<String>newArrayList(valueSample.getTextValue())));
        }
    }

    /**
     * Collects unformatted devices from the metric samples, skipping any sample without
     * qualifiers, without a service UUID, without a text value, or whose text does not convert.
     */
    @Override
    public MGMTAPI.GetUnformattedDevicesResponse getUnformattedDevices(MGMTAPI.GetUnformattedDevicesRequest request) {
        MGMTAPI.GetUnformattedDevicesResponse.Builder responseBuilder = MGMTAPI.GetUnformattedDevicesResponse.newBuilder();
        final List<MGMTAPI.UnformattedDevice> devices = Lists.newArrayList();
        String metricWithQualifiersValuesName = UIMetrics.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue();
        MetricsDataSource.PollResponse response = systemMetricsCache.getSystemMetricsForBundle(
                UIMetrics.MetricBundle.UNFORMATTED_DEVICE, null);

        // No data gives an empty response, not null, unlike getSystemMetric.
        if (response == null || response.getStreamCount() <= 0) {
            return responseBuilder.build();
        }

        Metrics.MetricStream selectedResponseMetric = null;
        for (Metrics.MetricStream metric : response.getStreamList()) {
            if (metric.getName().equals(metricWithQualifiersValuesName)) {
                selectedResponseMetric = metric;
                break;
            }
        }
        if (selectedResponseMetric == null || selectedResponseMetric.getSampleList().isEmpty()) {
            return responseBuilder.build();
        }

        for (Metrics.ValueSample valueSample : selectedResponseMetric.getSampleList()) {
            final List<String> valueQualifiers = valueSample.getQualifierList();
            if (valueQualifiers == null || valueQualifiers.isEmpty()) {
                continue;
            }

            String serviceUuid = null;
            for (String qualifierCandidate : valueQualifiers) {
                // Takes the first qualifier containing "service-uuid" and strips the prefix, so
                // "service-uuid= abc " becomes "abc". replace removes the prefix wherever it
                // occurs, not only at the start.
                if (qualifierCandidate.contains("service-uuid")) {
                    serviceUuid = qualifierCandidate.replace("service-uuid=", "").trim();
                    break;
                }
            }

            if (Strings.isNullOrEmpty(serviceUuid)) {
                continue;
            }

            // With a service UUID in the request, only exact matches after trimming are kept.
            // Without one, devices of every service are returned.
            if (request.hasServiceUuid() &&
                    !serviceUuid.equals(request.getServiceUuid())) {
                continue;
            }

            if (!valueSample.hasTextValue()) {
                continue;
            }

            MGMTAPI.UnformattedDevice unformattedDevice = UnformattedDeviceUtility.convertJsonToUnformattedDevice(
                    serviceUuid, valueSample.getTextValue());

            if (unformattedDevice == null) {
                continue;
            }

            // Runs one service lookup per sample. A device is kept only when the first service
            // returned for its UUID is available, so devices of unknown or offline services are
            // left out.
            List<MGMTAPI.ServiceDescription> services = getServices(null, serviceUuid);
            if (services.isEmpty() || !services.get(0).getIsAvailable()) {
                continue;
            }

            devices.add(unformattedDevice);
        }

        return responseBuilder.addAllUnformattedDevice(devices).build();
    }

    @Override
    public void updateDevice(MGMTAPI.UpdateDeviceRequest updateDeviceRequest) {
        // The API request is converted to the registry form before it is forwarded; the registry
        // reply is not returned.
        DIRREGISTRY.UpdateDeviceRequest registryRequest = ProtoConverter.toRegistryUpdateDeviceRequest(updateDeviceRequest);
        registryClient.updateDevice(registryRequest);
    }

    @Override
    public MGMTAPI.DeviceList getDeviceList(MGMTAPI.GetDeviceListRequest request) {
        // Unavailable devices are requested too, so the list also covers devices that are
        // currently down.
        DIRREGISTRY.GetStorageDevicesRequest.Builder builder = DIRREGISTRY.GetStorageDevicesRequest.newBuilder()
                .setOnlyAvailable(false)
                .addAllDeviceId(request.getDeviceIdList());
        DIRREGISTRY.GetStorageDevicesResponse devices = registryClient.getStorageDevices(
                builder.build());
        // Looked up once per call and compared with each device id as a decimal string.
        String primaryDbDevice = getPrimaryDbDevice();

        MGMTAPI.DeviceList.Builder deviceListBuilder = MGMTAPI.DeviceList.newBuilder();
        for (DIRREGISTRY.StorageDeviceState device : devices.getDeviceList()) {
            String hostName = NOT_REGISTERED_HOSTNAME;

            // The last content entry with a non-empty hostname wins. A device whose contents
            // report none keeps the placeholder.
            for (DIRREGISTRY.StorageDeviceState.Content content : device.getContentList()) {
                if (content.hasHostname() && !content.getHostname().isEmpty()) {
                    hostName = content.getHostname();
                }
            }

            MGMTAPI.Device.Builder deviceBuilder = MGMTAPI.Device.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setDeviceStatus(ProtoConverter.toApiDeviceStatus(device.getStatus()))
                    .setLedStatus(ProtoConverter.toApiLedStatus(device.getLedStatus()))
                    .setHostName(hostName)
                    .setDeviceLabel(device.getLabel())
                    .setDeviceModel(device.getDeviceModel())
                    .setDeviceSerialNumber(device.getDeviceSerialNumber())
                    .setDetectedDiskType(MGMTAPI.DeviceHardwareType.valueOf(device.getDetectedDiskType().name()))
                    .addAllDeviceTags(device.getTags().getTagsList());

            List<MGMTAPI.FailureDomainInfo> failureDomainInfos = Lists.newArrayList();
            for (DIRREGISTRY.FailureDomainInfo info : device.getFailureDomainInfosList()) {
                if (info != null) {
                    failureDomainInfos.add(ProtoConverter.toApiFailureDomainInfo(info));
                }
            }
            deviceBuilder.addAllFailureDomainInfos(failureDomainInfos);

            // Each optional dynamic field is copied only when present, so a value the device did
            // not report stays unset in the result instead of showing as zero.
            if (device.getDynamicInformation().hasCapacityBytes()) {
                deviceBuilder.setTotalDiskSpaceBytes(device.getDynamicInformation()
                        .getCapacityBytes());
            }

            if (device.getDynamicInformation().hasUsedBytes()) {
                deviceBuilder.setUsedDiskSpaceBytes(device.getDynamicInformation().getUsedBytes());
            }

            if (device.getDynamicInformation().hasObjectLoaderFetchingBytes()) {
                deviceBuilder.setObjectLoaderFetchingBytes(device.getDynamicInformation().getObjectLoaderFetchingBytes());
            }

            if (device.getDynamicInformation().hasIsEmpty()) {
                deviceBuilder.setIsEmpty(device.getDynamicInformation().getIsEmpty());
            }

            if (device.getDynamicInformation().hasFileCount()) {
                deviceBuilder.setFileCount(device.getDynamicInformation().getFileCount());
            }

            if (device.getDynamicInformation().hasErrorFileCount()) {
                deviceBuilder.setFileWithErrorCount(device.getDynamicInformation().getErrorFileCount());
            }

            if (device.getDynamicInformation().hasVolumeDatabaseCount()) {
                deviceBuilder.setVolumeDatabaseCount(device.getDynamicInformation().getVolumeDatabaseCount());
            }

            if (device.getDynamicInformation().hasRegistryDatabaseCount()) {
                deviceBuilder.setRegistryDatabaseCount(device.getDynamicInformation().getRegistryDatabaseCount());
            }

            if (device.getDynamicInformation().hasCurrentMountPath()) {
                deviceBuilder.setCurrentMountPath(device.getDynamicInformation().getCurrentMountPath());
            }

            if (device.getDynamicInformation().hasIoErrorCount()) {
                deviceBuilder.setIoErrorCount(device.getDynamicInformation().getIoErrorCount());
            }

            if (device.getDynamicInformation().hasCrcErrorCount()) {
                deviceBuilder.setCrcErrorCount(device.getDynamicInformation().getCrcErrorCount());
            }

            if (device.getDynamicInformation().hasCurrentUtilization()) {
                deviceBuilder.setCurrentUtilization(device.getDynamicInformation().getCurrentUtilization());
            }

            if (device.getDynamicInformation().hasReallocatedSectorCt()) {
                deviceBuilder.setReallocatedSectorCt(device.getDynamicInformation().getReallocatedSectorCt());
            }

            if (device.getDynamicInformation().hasReportedUncorrect()) {
                deviceBuilder.setReportedUncorrect(device.getDynamicInformation().getReportedUncorrect());
            }

            if (device.getDynamicInformation().hasCommandTimeout()) {
                deviceBuilder.setCommandTimeout(device.getDynamicInformation().getCommandTimeout());
            }

            if (device.getDynamicInformation().hasCurrentPendingSector()) {
                deviceBuilder.setCurrentPendingSector(device.getDynamicInformation().getCurrentPendingSector());
            }

            if (device.getDynamicInformation().hasOfflineUncorrectable()) {
                deviceBuilder.setOfflineUncorrectable(device.getDynamicInformation().getOfflineUncorrectable());
            }

            if (device.getDynamicInformation().hasPowerOnHours()) {
                deviceBuilder.setPowerOnHours(device.getDynamicInformation().getPowerOnHours());
            }

            if (device.getDynamicInformation().hasTotalBytesWritten()) {
                deviceBuilder.setTotalBytesWritten(device.getDynamicInformation().getTotalBytesWritten());
            }

            if (device.getDynamicInformation().hasTotalBytesRead()) {
                deviceBuilder.setTotalBytesRead(device.getDynamicInformation().getTotalBytesRead());
            }

            if (device.getDynamicInformation().hasDeviceLifeLeft()) {
                deviceBuilder.setDeviceLifeLeft(device.getDynamicInformation().getDeviceLifeLeft());
            }

            if (device.getDynamicInformation().hasSmartCrcErrorCount()) {
                deviceBuilder.setSmartCrcErrorCount(device.getDynamicInformation().getSmartCrcErrorCount());
            }

            if (device.getDynamicInformation().hasDeviceTemperatureInC()) {
                deviceBuilder.setDeviceTemperatureInC(device.getDynamicInformation().getDeviceTemperatureInC());
            }

            if (device.getDynamicInformation().hasFirmwareVersion()) {
                // Copied as raw bytes, so no string decoding takes place here.
                deviceBuilder.setFirmwareVersionBytes(device.getDynamicInformation().getFirmwareVersionBytes());
            }

            if (device.getDynamicInformation().hasAvailableSpare()) {
                deviceBuilder.setAvailableSpare(device.getDynamicInformation().getAvailableSpare());
            }

            if (device.getDynamicInformation().hasPercentageUsed()) {
                deviceBuilder.setPercentageUsed(device.getDynamicInformation().getPercentageUsed());
            }

            if (device.getDynamicInformation().hasUnsafeShutdowns()) {
                deviceBuilder.setUnsafeShutdowns(device.getDynamicInformation().getUnsafeShutdowns());
            }

            if (device.getDynamicInformation().hasMediaErrors()) {
                deviceBuilder.setMediaErrors(device.getDynamicInformation().getMediaErrors());
            }

            if (device.getDynamicInformation().hasCriticalWarningIndicator()) {
                deviceBuilder.setCriticalWarningIndicator(device.getDynamicInformation().getCriticalWarningIndicator());
            }

            // These timestamps are copied unconditionally, so an unset registry value arrives as
            // the proto default.
            deviceBuilder.setLastCleanupMs(device.getLastCleanupMs());

            deviceBuilder.setLastFstrimMs(device.getLastFstrimMs());

            deviceBuilder.setLastDeviceAvailableMs(device.getLastDeviceAvailableMs());

            deviceBuilder.setIsPrimary(String.valueOf(device.getDeviceId()).equals(primaryDbDevice));

            // With device types in the request, only matching contents are added. A device left
            // with no matching content is dropped from the result entirely, after its other fields
            // were already built.
            for (DIRREGISTRY.StorageDeviceState.Content content : device.getContentList()) {
                if (!matchesDeviceType(request, content)) {
                    continue;
                }

                deviceBuilder.addContent(ProtoConverter.toApiContent(content));
            }

            if (request.getDeviceTypeCount() > 0 && deviceBuilder.getContentCount() == 0) {
                continue;
            }

            if (device.hasDeviceHealth()) {
                deviceBuilder.setDeviceHealth(ProtoConverter.convertToApi(device.getDeviceHealth()));
            }

            if (device.hasFilesystemCheckBeforeMount()) {
                deviceBuilder.setFilesystemCheckBeforeMount(
                        ProtoConverter.convertToApi(device.getFilesystemCheckBeforeMount()));
            }

            if (device.hasMountState()) {
                deviceBuilder.setMountState(ProtoConverter.convertToApi(device.getMountState()));
            }

            if (device.hasTrimDeviceMethod()) {
                deviceBuilder.setTrimDeviceMethod(ProtoConverter.convertToApi(device.getTrimDeviceMethod()));
            }

            deviceListBuilder.addDevices(deviceBuilder.build());
        }

        return deviceListBuilder.build();
    }

}

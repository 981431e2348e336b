/*
 * Serves the registry RPCs through which services announce themselves and storage devices receive
 * ids, get bound to hosting services, and are inspected or changed by management callers. A
 * service calls setupService to create or refresh its record, then registerService to store its
 * endpoints. A device first gets an id from assignDeviceId and is then bound to a service by
 * registerLocation. The handlers that change device or service records run their access and
 * argument checks, then open a DatabaseTransaction from SystemStateProvider.getSnapshot(), apply
 * changes and audit events, and commit before replying. Read paths join stored records with live
 * availability from ServiceHealthMonitor, capacity from DynamicDeviceInfoSource and FailureDomains
 * lookups.
 */
package com.peldavik.registry.service;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.NetworkAddresses;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.maintenance.DeviceModeSwitch;
import com.peldavik.healthmanager.DeviceStatusChanger;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceContentEntry;
import com.peldavik.d.model.DeviceContentInfo;
import com.peldavik.d.model.DeviceDefaults;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.DeviceService;
import com.peldavik.d.model.RegistryState;
import com.peldavik.d.model.ServiceRegistrationRecord;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$TrimDeviceMethod;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$Namespace;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdRequest;
import com.peldavik.proto.DIRREGISTRY$AssignDeviceIdResponse;
import com.peldavik.proto.DIRREGISTRY$DeregisterAllLocationsRequest;
import com.peldavik.proto.DIRREGISTRY$DeregisterAllLocationsResponse;
import com.peldavik.proto.DIRREGISTRY$DeregisterLocationRequest;
import com.peldavik.proto.DIRREGISTRY$DeregisterLocationResponse;
import com.peldavik.proto.DIRREGISTRY$DeregisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY$DeregisterServiceResponse;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$DeviceInfoForPlacement;
import com.peldavik.proto.DIRREGISTRY$DeviceInfoForPlacement$Builder;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState;
import com.peldavik.proto.DIRREGISTRY$DeviceMountState$Builder;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRREGISTRY$DeviceState$Builder;
import com.peldavik.proto.DIRREGISTRY$DeviceTags;
import com.peldavik.proto.DIRREGISTRY$DynamicStorageDeviceInfo;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogRequest;
import com.peldavik.proto.DIRREGISTRY$GetDeviceMountStatesRequest;
import com.peldavik.proto.DIRREGISTRY$GetDeviceMountStatesResponse;
import com.peldavik.proto.DIRREGISTRY$GetDeviceMountStatesResponse$Builder;
import com.peldavik.proto.DIRREGISTRY$GetDeviceStatsRequest;
import com.peldavik.proto.DIRREGISTRY$GetDeviceStatsResponse;
import com.peldavik.proto.DIRREGISTRY$GetDeviceTagsRequest;
import com.peldavik.proto.DIRREGISTRY$GetDeviceTagsResponse;
import com.peldavik.proto.DIRREGISTRY$GetLatestEventRequest;
import com.peldavik.proto.DIRREGISTRY$GetLatestEventResponse;
import com.peldavik.proto.DIRREGISTRY$GetLatestEventResponse$Builder;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse$Builder;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse$Builder;
import com.peldavik.proto.DIRREGISTRY$ListDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$ListDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$ListDevicesResponse$Builder;
import com.peldavik.proto.DIRREGISTRY$RegisterLocationRequest;
import com.peldavik.proto.DIRREGISTRY$RegisterLocationResponse;
import com.peldavik.proto.DIRREGISTRY$RegisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY$RegisterServiceResponse;
import com.peldavik.proto.DIRREGISTRY$ResetAuditDatabaseRequest;
import com.peldavik.proto.DIRREGISTRY$ResetAuditDatabaseResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription$Builder;
import com.peldavik.proto.DIRREGISTRY$SetupServiceRequest;
import com.peldavik.proto.DIRREGISTRY$SetupServiceResponse;
import com.peldavik.proto.DIRREGISTRY$SetupServiceResponse$Builder;
import com.peldavik.proto.DIRREGISTRY$SetupServiceResponse$ServiceRevision;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Builder;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content$Builder;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealth;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealth$Builder;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealthMetricSample;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$DeviceHealthMetricSample$Builder;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateRequest;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementRequest;
import com.peldavik.proto.DIRREGISTRY$UpdateDeviceRequest;
import com.peldavik.proto.DIRREGISTRY$UpdateDeviceResponse;
import com.peldavik.proto.DIRREGISTRYServiceSkeleton;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig$AutoFilesSystemCheckOnDeviceMount;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration$Builder;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.registry.DnsUpdater;
import com.peldavik.registry.FailureDomains;
import com.peldavik.registry.LicenseFeatureResolver;
import com.peldavik.registry.QnsClient;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.CertificateClient;
import com.peldavik.registry.database.dao.ClusterConfig;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.resolver.EndpointSelector;
import com.peldavik.registry.streaming.DeviceFilter;
import com.peldavik.registry.streaming.DeviceStateStream;
import com.peldavik.registry.streaming.DynamicDevicePublisher;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.IsoTimestamp;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Registry RPC service that takes device and service registrations
 * and maintains the information associated with them.
 */
public class DeviceRegistryService extends DIRREGISTRYServiceSkeleton implements DeviceFilter {
    /**
     * Shared by all instances because it is static. registerLocation increments it just before
     * throwing ENTITY_EXISTS_ALREADY, which happens when the model, serial or filesystem uuid
     * supplied for a device id disagrees with what is stored for that id.
     */
    private final static Counter2 duplicateDeviceRegistrations =
            new Counter2("/registry/duplicate_device_registrations",
                    Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of attempts to register an already registered device under a different device id");
    
    /** Capacity below which a registered device is reported as unexpectedly small. */
    private final static long minDeviceCapacityBytes = 20 * 1024 * 1024 * 1024L; // 20GB
    
    /**
     * getFailureDomainPath sorts a copy of the looked-up failure domains with this comparator
     * before joining them. The path is therefore built in the comparator's order and not in lookup
     * order. It is a raw Comparator, which Collections.sort accepts through an unchecked
     * conversion.
     */
    private static final Comparator failureDomainComparator = new FailureDomainComparator();
    /** Resource units to check for license over-subscription for physical disks. */
    private final static Set<QUOTADATAMODEL$Resource$Unit> physicalDiskResources = Collections.unmodifiableSet(
            EnumSet.of(
                    QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE,
                    QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE,
                    QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE));
    /** HDD hardware types for HDD resource licensing.  */
    private final static Set<DIRDATAMODEL$StorageDevice$HardwareType> hddHardwareTypes =
            Collections.unmodifiableSet(
                    EnumSet.of(
                            DIRDATAMODEL$StorageDevice$HardwareType.ROTATING_DISK,
                            DIRDATAMODEL$StorageDevice$HardwareType.SHINGLED_DISK,
                            DIRDATAMODEL$StorageDevice$HardwareType.UNKNOWN));
    /** SSD hardware types for SSD resource licensing.  */
    private final static Set<DIRDATAMODEL$StorageDevice$HardwareType> ssdHardwareTypes =
            Collections.unmodifiableSet(
                    EnumSet.of(
                            DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK,
                            DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK_NVME));
    /** Allowed device tag format. */
    private static final Pattern deviceTagPattern = Pattern.compile("[A-Za-z0-9_-]+");
    
    /** Service or device types that denote devices. */
    private static final Collection<DIRTYPES$ServiceOrDeviceType> deviceContentTypes =
            Collections.unmodifiableCollection(EnumSet.of(
                    DIRTYPES$ServiceOrDeviceType.DATA_DEVICE,
                    DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE,
                    DIRTYPES$ServiceOrDeviceType.DIR_DEVICE));


    /**
     * Device records are keyed by the decimal string of the numeric id. Every lookup in this class
     * converts with Long.toString, so device 42 is read under the key "42". Visitor-based scans
     * (devicesMatching) drive the stats, tag and mount-state RPCs.
     */
    private final DeviceRegistry storageDevices;
    /**
     * Source of hostname, type, endpoints and status server for each service uuid.
     * buildMinimalRevisions also walks it with a visitor.
     */
    private final ServiceDatabase serviceRegistrations;
    /**
     * Supplies the cluster uuid. setupService and assignDeviceId return it, and registerLocation
     * compares it against the uuid a device reports.
     */
    private final ClusterConfig clusterConfig;
    /** Capacity and usage information of devices */
    final DynamicDeviceInfoSource dynamicDeviceInfo;
    /** Information about the availability of the different services */
    final ServiceHealthMonitor serviceAvailability;
    /**
     * Looked up by service uuid. Device states, placement info, service descriptions and
     * getFailureDomainPath all attach failure domains taken from here.
     */
    private final FailureDomains failureDomains;
    /**
     * Read by getAuditLog and getLatestEvent and purged by resetAuditDatabase. Audit events
     * produced by updates are written through the open transaction instead.
     */
    private final AuditLogService auditLog;
    /**
     * After registerService commits, the caller's certificate fingerprint, subject and host name
     * are recorded here, but only when the call carried X.509 credentials.
     */
    private final CertificateClient certificateRegistry;

    /**
     * The constructor installs this service as the streamer's filter. streamDeviceState adds
     * subscribers once the database reports ready.
     */
    private final DeviceStateStream deviceStateStreamer;
    /**
     * streamDevicesForPlacement subscribes callers here after the same readiness check used for
     * the device state stream.
     */
    private final DynamicDevicePublisher placementStreamer;
    /**
     * Only used for checkReady, which both streaming RPCs call before subscribing so that no
     * stream opens before the database is ready.
     */
    private final RegistryDatabase database;
    /**
     * Supplies the optional QNS client used by updateQnsRecords. It is also notified after each S3
     * proxy setup.
     */
    private final DnsUpdater dnsUpdater;
    /**
     * Provides trusted service networks and client settings for setupService, plus device manager
     * settings for assignDeviceId and getDeviceMountStates.
     */
    private final SystemConfigurationService configuration;
    /**
     * resolveStatusServer asks it to order a service's addresses and uses the first one it
     * returns.
     */
    private final EndpointSelector endpointResolver;
    /**
     * setupService adds the constants it returns for the caller's release version and service type
     * to the response.
     */
    private final LicenseFeatureResolver globalConstants;

    /**
     * Decides whether a caller has management access and resolves the caller's permission scope
     * for the permission checks in the handlers.
     */
    private final RpcAccessControl accessControl;
    /**
     * updateDevice asks it which of the physical disk resource units are over license before
     * allowing a device into ONLINE or DRAIN.
     */
    private final QuotaManager licenseManager;
    /**
     * Gives the defaults that updateDevice applies to a device that is put into DRAIN while its
     * health is DEFECTIVE.
     */
    private final DeviceDefaults deviceDefectTracker;

    /**
     * Only stores its collaborators, apart from the final step. The setFilter call comes after
     * every field is assigned, so the streamer receives this instance with all fields set even
     * though the reference leaves the constructor early.
     */
    public DeviceRegistryService(DeviceRegistry storageDevices, ServiceDatabase serviceRegistrations,
            ClusterConfig clusterConfig, DynamicDeviceInfoSource dynamicDeviceInfo, ServiceHealthMonitor serviceAvailability,
            FailureDomains failureDomains, AuditLogService auditLog, CertificateClient certificateRegistry,
            DeviceStateStream deviceStateStreamer,
            DynamicDevicePublisher placementStreamer,
            RegistryDatabase database, DnsUpdater dnsUpdater, SystemConfigurationService configuration,
            EndpointSelector endpointResolver, LicenseFeatureResolver globalConstants,
            RpcAccessControl accessControl, QuotaManager licenseManager, DeviceDefaults deviceDefectTracker) {
        this.auditLog = auditLog;
        this.storageDevices = storageDevices;
        this.serviceRegistrations = serviceRegistrations;
        this.clusterConfig = clusterConfig;
        this.dynamicDeviceInfo = dynamicDeviceInfo;
        this.serviceAvailability = serviceAvailability;
        this.failureDomains = failureDomains;
        this.certificateRegistry = certificateRegistry;
        this.deviceStateStreamer = deviceStateStreamer;
        this.placementStreamer = placementStreamer;
        this.database = database;
        this.dnsUpdater = dnsUpdater;
        this.configuration = configuration;
        this.endpointResolver = endpointResolver;
        this.globalConstants = globalConstants;
        this.accessControl = accessControl;
        this.licenseManager = licenseManager;
        this.deviceDefectTracker = deviceDefectTracker;
        
        // Register this service as the device filter of the device state streamer.
        this.deviceStateStreamer.setFilter(this);
    }

    /**
     * Looks up the device with the given id.
     */
    public DIRDATAMODEL$StorageDevice getDevice(long deviceId) {
        // Converts the id to its string key and returns whatever the registry holds. Callers here
        // treat null as an unknown device, as listDeviceStates and fetchDeviceInfos do.
        return storageDevices.getDevice(Long.toString(deviceId));
    }

    /**
     * Same key conversion as getDevice, but through the registry's loading call, which declares
     * ErrorResponseException to its callers.
     */
    public DIRDATAMODEL$StorageDevice loadDevice(long deviceId) throws ErrorResponseException {
        return storageDevices.loadDevice(Long.toString(deviceId));
    }

    /**
     * Update the status of a device, for internal use.
     *
     * @param deviceId of the device to update
     * @param status to set
     * @return true if the status changed
     */
    boolean setDeviceStatus(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        // Unlike updateDevice, this internal path runs no permission check, writes no audit event
        // and has no transaction of its own. A message is logged only when the registry reports
        // that the status actually changed, so setting the current status again is silent.
        boolean changed = storageDevices.updateStatus(deviceId, status);
        if (changed) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d has been set to status %s.", deviceId, status.toString());
        }
        return changed;
    }

    @Override
    @SneakyThrows
    public void setupService(DIRREGISTRY$SetupServiceRequest request, RpcCall call) {
        // Both checks test the raw bytes, so a field that is absent or set to an empty string
        // fails with the given message.
        RpcChecks.checkArgument(!request.getServiceUuidBytes().isEmpty(),
                "Please supply a service uuid");
        RpcChecks.checkArgument(!request.getHostnameBytes().isEmpty(),
                "Please supply a hostname");
        // Conversion comes before the access check because checkServiceAccess switches on the
        // registration type. A device type such as DATA_DEVICE has no mapping in toServiceType and
        // fails here with IllegalArgumentException.
        DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType = toServiceType(request.getServiceType());
        checkServiceAccess(request.getServiceUuid(), call.getClientIdentity(), serviceType);

        // A missing record is created, so the first setup and any repeated setup both end in
        // updateService. Unlike registerService, this path makes no isDeregistered check and
        // updates whatever record the uuid finds.
        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            ServiceRegistrationRecord service = ds.getService(request.getServiceUuid());
            if (service == null) {
                service = ds.createService(request.getServiceUuid());
            }
            service.updateService(request.getHostname(), serviceType,
                    request.getServiceRevision(), TimeSync.getMicros());
            ds.commit();
        }

        // Clients are logged at DEBUG and every other type at INFO. A setup from an NFS proxy is
        // therefore logged at INFO, although the code below otherwise treats it like a client.
        Logging.logMessage(
                request.getServiceType() == DIRTYPES$ServiceOrDeviceType.CLIENT ? Logging.LEVEL_DEBUG : Logging.LEVEL_INFO,
                this, "Service %s at %s has been set up as %s.",
                request.getServiceUuid(), request.getHostname(), request.getServiceType());

        DIRREGISTRY$SetupServiceResponse$Builder response = DIRREGISTRY$SetupServiceResponse.newBuilder();
        response.setClusterUuid(clusterConfig.getClusterUuid());

        // CLIENT and NFS_PROXY count as clients here. Neither receives a service configuration,
        // and both must pass the revision gate that follows.
        boolean isClient = request.getServiceType() == DIRTYPES$ServiceOrDeviceType.CLIENT ||
                request.getServiceType() == DIRTYPES$ServiceOrDeviceType.NFS_PROXY;
        if (!isClient) {
            REMOTECONFIGURATION$RemoteServiceConfiguration$Builder ds =
                    REMOTECONFIGURATION$RemoteServiceConfiguration.newBuilder();
            GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig networkConfig = configuration.getNetworkConfig();
            // Each configured network string is parsed on its own, and a string that
            // parseServiceNetwork cannot handle (null result) is skipped without an error. Every
            // non-client caller still receives a service configuration, which is empty if nothing
            // parsed.
            if (networkConfig.getTrustedServiceNetworksCount() > 0) {
                for (String trustedNetwork : networkConfig.getTrustedServiceNetworksList()) {
                    REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork network =
                            NetworkAddresses.parseServiceNetwork(trustedNetwork);
                    if (network != null) {
                        ds.addServiceNetwork(network);
                    }
                }
            }
            response.setServiceConfig(ds);
        }

        // Every caller, client or service, gets the client settings, including whether minidump
        // upload is enabled.
        response.setClientConfig(REMOTECONFIGURATION$RemoteClientConfiguration.newBuilder()
                .setUploadMinidumps(configuration.getClientConfiguration().getEnableMinidumpUploads()));
        response.addAllGlobalConstant(globalConstants.getGlobalConstants(
                request.getReleaseVersion(), request.getServiceType()));

        // Determine and send minimal revision (including clients)
        response.addAllMinimalRevision(buildMinimalRevisions());

        // Clients are gated on the types reported by buildMinimalRevisions. For example, if only
        // STORAGE_SERVICE appears, hasMdRevision stays false and the caller gets RETRY. Once both
        // STORAGE_SERVICE and METADATA_SERVICE appear, the response is sent.
        if (isClient) {
            boolean hasDataAndMetadataRevision = false;
            boolean hasDataRevision = false;
            boolean hasMdRevision = false;
            for (DIRREGISTRY$SetupServiceResponse$ServiceRevision revision :
                    response.getMinimalRevisionList()) {
                if (revision.getServiceType() == DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE) {
                    hasDataRevision = true;
                }
                if (revision.getServiceType() == DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE) {
                    hasMdRevision = true;
                }
            }
            hasDataAndMetadataRevision = hasDataRevision && hasMdRevision;

            if (!hasDataAndMetadataRevision) {
                throw new ErrorResponseException(RPC$ErrorType.RETRY,
                        "Client registration is paused until Metadata and Data services are registered");
            }
        }

        // The reply goes out before the QNS update. The hostname resolution and record update
        // inside updateQnsRecords catch their own exceptions, so a DNS problem there is only
        // logged and cannot turn the answered call into an error.
        call.sendResponse(response.build(), null);
        updateQnsRecords(request);
    }

    /**
     * Return the minimal revision of each registered service type.
     * 
     * @return minimal revisions grouped by service types
     */
    private List<DIRREGISTRY$SetupServiceResponse$ServiceRevision> buildMinimalRevisions() {
        // An EnumMap keyed by registration type holds at most one revision per type and iterates
        // in enum declaration order, so the list comes back in that order. Which revision counts
        // as minimal is decided by ServiceRevisionCollector while it visits each registration.
        final Map<DIRDATAMODEL$NetworkServiceRegistration$ServiceType, Long> minimalRevision =
                new EnumMap<DIRDATAMODEL$NetworkServiceRegistration$ServiceType, Long>(
                        DIRDATAMODEL$NetworkServiceRegistration$ServiceType.class);
        serviceRegistrations.visitRegistrations(new ServiceRevisionCollector(this, minimalRevision));
        List<DIRREGISTRY$SetupServiceResponse$ServiceRevision> ds =
                new ArrayList<DIRREGISTRY$SetupServiceResponse$ServiceRevision>();
        for (Map.Entry<DIRDATAMODEL$NetworkServiceRegistration$ServiceType, Long> entry : minimalRevision.entrySet()) {
            // Each key is mapped back to the RPC enum. A registration type missing from
            // toServiceOrDeviceType's switch would fail the whole setupService call with
            // IllegalArgumentException.
            ds.add(DIRREGISTRY$SetupServiceResponse$ServiceRevision.newBuilder()
                    .setServiceType(toServiceOrDeviceType(entry.getKey()))
                    .setRevision(entry.getValue())
                    .build());
        }
        return ds;
    }

    /**
     * Applies the same rule to setup, registration and deregistration. Server and proxy types,
     * NFS_PROXY included, require a caller identified as a service. CLIENT passes without any
     * identity check. Any other type value is rejected as unknown.
     */
    private void checkServiceAccess(String serviceUuid, ClientIdentity identity,
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType)
            throws AccessDeniedException {
        switch (serviceType) {
        case S3_PROXY:
        case API_PROXY:
        case WEBCONSOLE:
        case STORAGE_SERVICE:
        case METADATA_SERVICE:
        case DIRECTORY_SERVICE:
        case NFS_PROXY:
            // The denial message includes the caller's address and the type its identity was
            // given, so a misconfigured service network or certificate can be traced from the
            // error.
            if (!identity.isService()) {
                throw new AccessDeniedException("Denied service setup/registration to " + serviceUuid + " ("
                        + identity.getClientAddress().getAddress().getHostAddress()
                        + ") as service type " + serviceType + " as caller was identified as "
                        + identity.getServiceType() + ". Please check your service network configuration"
                        + " or certificate setup.");
            }
            break;
            
        case CLIENT:
            break;

        default:
            throw new IllegalArgumentException("Unknown service type: " + serviceType);
        }
    }

    /**
     * A null endpoint counts as valid. Otherwise both a non-empty IP string and an explicitly
     * present port are required, so an endpoint that names an IP but carries no port is rejected
     * as incomplete.
     */
    private void validateEndpoint(DIRDATAMODEL$NetworkEndpoint address) {
        if (address == null) {
            return;
        }
        RpcChecks.checkArgument(!address.getIpAddress().isEmpty() && address.hasPort(),
                    "Incomplete address: %s", address);
    }

    /**
     * Only S3_PROXY, API_PROXY and WEBCONSOLE setups publish names, as "s3", "api" and "console".
     * The address list is rebuilt from every registration of that type, not just the caller's.
     * Hostnames that resolve to loopback or to an empty address are skipped with a warning. An
     * exception at any point, such as one hostname that fails to resolve, abandons the whole
     * update and leaves the records as they were.
     */
    private void updateQnsRecords(DIRREGISTRY$SetupServiceRequest request) {
        // With no QNS client, the method returns before the S3 proxy notification at its end, so
        // that notification is skipped as well.
        QnsClient qns = dnsUpdater.getQnsClient();
        if (qns == null)
            return;

        final String qnsName;
        switch (request.getServiceType()) {
        case S3_PROXY:
            qnsName = "s3";
            break;
        case API_PROXY:
            qnsName = "api";
            break;
        case WEBCONSOLE:
            qnsName = "console";
            break;
        default:
            return;
        }

        // getByName throws UnknownHostException for an unresolvable hostname. The catch below
        // turns that into a single warning for the whole name, and no records are sent.
        try {
            List<DIRDATAMODEL$NetworkServiceRegistration> registrations = serviceRegistrations.getRegistrations(
                    EnumSet.of(toServiceType(request.getServiceType())));
            List<String> ipAddresses = new ArrayList<String>();
            for (DIRDATAMODEL$NetworkServiceRegistration registration : registrations) {
                InetAddress address = InetAddress.getByName(registration.getHostname());
                if (address.isLoopbackAddress()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Ignoring %s as it resolves to a loopback address", registration.getHostname());
                    continue;
                }
                if (address.getHostAddress().isEmpty()) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Could not resolve service hostname %s", registration.getHostname());
                    continue;
                }
                ipAddresses.add(address.getHostAddress());
            }
            qns.updateRecords(qnsName, ipAddresses, true);
            Logging.logMessage(Logging.LEVEL_INFO, this, "Updated QNS of %s to %s",
                    qnsName, String.join(",", ipAddresses));
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not update QNS for %s: %s", qnsName, e);
        }

        // Runs after the QNS attempt whether or not that attempt succeeded, but only for S3
        // proxies.
        if (request.getServiceType() == DIRTYPES$ServiceOrDeviceType.S3_PROXY) {
            dnsUpdater.notifyS3ProxySetup();
        }
    }

    /**
     * Register known network addresses of a service.
     *   
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    @SneakyThrows
    public void registerService(DIRREGISTRY$RegisterServiceRequest request, RpcCall call) {
        // Requires an earlier setupService. A missing or deregistered record gets
        // ENTITY_NOT_FOUND, and access is checked against the type stored at setup, not anything
        // in this request. The default gateway, if present, becomes the first address, followed by
        // the other addresses. The certificate is registered only after the commit succeeds.
        RpcChecks.checkArgument(!request.getServiceUuidBytes().isEmpty(),
                "No service uuid set");
        
        final String uuid = request.getServiceUuid();

        // Register addresses for service.
        final List<DIRDATAMODEL$NetworkEndpoint> addresses;
        // Null when the caller's identity has no X.509 credentials. In that case null goes into
        // the record and no certificate is registered.
        final ByteString fingerprint =
                call.getClientIdentity().getX509Credentials() == null ? null
                        : call.getClientIdentity().getX509Credentials()
                                .getCertificateFingerprint();
        ServiceRegistrationRecord registration;
        
        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            registration = ds.getService(uuid);
            if (registration == null || registration.isDeregistered()) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Service %s has not been set up yet, ignoring registration", uuid);
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Service %s is unknown", uuid);
            }

            checkServiceAccess(uuid, call.getClientIdentity(), registration.getServiceType());

            addresses = new ArrayList<DIRDATAMODEL$NetworkEndpoint>();
            // The gateway is validated and stored first, so when present it sits at index 0 of the
            // stored endpoint list.
            if (request.hasDefaultGatewayAddress()) {
                validateEndpoint(request.getDefaultGatewayAddress());
                addresses.add(request.getDefaultGatewayAddress());
            }
            for (final DIRDATAMODEL$NetworkEndpoint endpoint : request.getOtherAddressList()) {
                validateEndpoint(endpoint);
                // Only copies of the gateway are dropped. For gateway A and others [A, B, B], the
                // stored list becomes [A, B, B]. When no gateway was sent, the comparison is
                // against the empty default endpoint, which validateEndpoint has already rejected,
                // so nothing is dropped.
                if (!endpoint.equals(request.getDefaultGatewayAddress())) {
                    addresses.add(endpoint);
                }
            }
            // The additional service address is validated but kept out of the endpoint list. It is
            // passed to updateEndpoints separately, and so are the status server and its token.
            if (request.hasAdditionalServiceAddress()) {
                validateEndpoint(request.getAdditionalServiceAddress());
            }
           
            registration.updateEndpoints(addresses, request.getStatusServer(), request.getAdditionalServiceAddress(),
                    request.getRdmaEnabled(), request.getStatusServerTokenBytes(),
                    fingerprint, TimeSync.getMicros());

            ds.commit();
        }

        // Lists.transform builds a lazy view, so the endpoints are formatted by
        // EndpointAddressFunction only when the message is written. The status server port is
        // mentioned only when its protocol is HTTP.
        Logging.logMessage(
                registration.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT
                        ? Logging.LEVEL_DEBUG : Logging.LEVEL_INFO,
                this, "Service %s registered endpoints %s %s", uuid,
                Lists.transform(addresses, new EndpointAddressFunction(this)),
                request.getStatusServer().getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP ?
                        "and HTTP status server port " + request.getStatusServer().getPort() :
                            "and no HTTP status server");

        if (fingerprint != null) {
            // Uses the fingerprint bytes decoded as UTF-8, the subject of the original certificate
            // and the caller's host name.
            certificateRegistry.registerCertificate(fingerprint.toStringUtf8(),
                        call.getClientIdentity().getX509Credentials().getOriginalCertificateSubject(),
                        call.getClientIdentity().getClientAddress().getHostName());
        }

        call.sendResponse(DIRREGISTRY$RegisterServiceResponse.getDefaultInstance(), null);
    }

    /**
     * Looks up the record, runs the same access rule as setup, and removes the service's SYSTEM
     * "disks-clean" label inside the transaction. A service that is already deregistered, or was
     * never set up, gets ENTITY_NOT_FOUND.
     */
    @Override
    @SneakyThrows
    public void deregisterService(DIRREGISTRY$DeregisterServiceRequest request, RpcCall call) {
        RpcChecks.checkArgument(!request.getServiceUuidBytes().isEmpty(),
                "No service uuid set");
        
        final String serviceUuid = request.getServiceUuid();
        final ServiceRegistrationRecord registration;
        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            registration = ds.getService(serviceUuid);
            if (registration == null || registration.isDeregistered()) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Could not find registered service %s", serviceUuid);
            }
            
            checkServiceAccess(serviceUuid, call.getClientIdentity(), registration.getServiceType());
            // Example: an available service with deregisterAvailableService false is rejected. An
            // unavailable service passes whether or not the flag is set.
            RpcChecks.checkArgument(!registration.isAvailable() || request.getDeregisterAvailableService(),
                    "Will not deregister an available service %s", serviceUuid);
            
            registration.ensureBuilder();
            ds.removeLabel(
                    DIRDATAMODEL$StoredLabel$Namespace.SYSTEM,
                    DIRDATAMODEL$StoredLabel$EntityType.SERVICE,
                    serviceUuid,
                    "disks-clean");
            ds.commit();
        }

        // The log shows when the service was last seen, formatted from its millisecond timestamp
        // as an ISO string.
        Logging.logMessage(
                registration.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT
                        ? Logging.LEVEL_DEBUG : Logging.LEVEL_INFO,
                this, "Deregistered %s %s on %s (last seen %s)",
                registration.getServiceType(), serviceUuid, registration.getHostname(),
                IsoTimestamp.getIsoTimestamp(registration.getLastSeenTimestampMs()));

        call.sendResponse(DIRREGISTRY$DeregisterServiceResponse.getDefaultInstance(), null);
    }

    /**
     * Lets any service identity unbind one named service from one device. Unlike registerLocation,
     * no audit event is written. An unknown device id fails the argument check before anything
     * changes.
     */
    @Override
    public void deregisterLocation(DIRREGISTRY$DeregisterLocationRequest request, RpcCall call) {
        RpcChecks.checkArgument(request.getDeviceId() > 0, "invalid target device id");
        RpcChecks.checkArgument(!request.getServiceUuidBytes().isEmpty(), "invalid target service uuid");
        ServiceAccessControl.allowOnlyServices(call);

        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            DeviceEditor device = ds.findDevice(request.getDeviceId());
            RpcChecks.checkNotNull(device, "Unknown device id: %d", request.getDeviceId());
            
            device.deregisterService(request.getServiceUuid());
            ds.commit();
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d has been deregistered by service %s",
                request.getDeviceId(), request.getServiceUuid());
        call.sendResponse(DIRREGISTRY$DeregisterLocationResponse.getDefaultInstance(), null);
    }

    /**
     * An unknown service uuid leaves every device untouched, but the call still commits, logs and
     * replies with success. For a known service, each of its devices drops that service under the
     * service's own content type. Devices that cannot be opened for editing are skipped.
     */
    @Override
    public void deregisterAllLocations(DIRREGISTRY$DeregisterAllLocationsRequest request, RpcCall call) {
        RpcChecks.checkArgument(!request.getServiceUuidBytes().isEmpty(), "invalid target service uuid");
        ServiceAccessControl.allowOnlyServices(call);

        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            DeviceService service = ds.getService(request.getServiceUuid());
            if (service != null) {
                for (AbstractDevice device : service.getDevices()) {
                    DeviceEditor editableDevice = ds.editDevice(device);
                    if (editableDevice == null) {
                        continue;
                    }
                    editableDevice.deregisterContentService(service.getContentType(),
                            request.getServiceUuid());
                }
            }
            ds.commit();
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Service %s has deregistered all its devices",
                request.getServiceUuid());

        call.sendResponse(DIRREGISTRY$DeregisterAllLocationsResponse.getDefaultInstance(), null);
    }

    /**
     * Register a device for a service.
     * Only DATA, METADATA and DIR devices are accepted.
     *  
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    @SneakyThrows
    public void registerLocation(DIRREGISTRY$RegisterLocationRequest request, RpcCall call) {
        // The checks run in order: positive device id, service uuid, a device content type (DATA,
        // METADATA or DIR), a service caller, and a matching cluster uuid when one is sent. Inside
        // the transaction, the device must already exist, normally created by assignDeviceId, and
        // its identity must match. Other devices at the same location are then unbound before this
        // device is bound and the audit events are written.
        RpcChecks.checkArgument(request.getDeviceId() > 0, "invalid target device id");
        RpcChecks.checkArgument(!request.getServiceUuidBytes().isEmpty(), "missing target service");
        RpcChecks.checkArgument(deviceContentTypes.contains(request.getType()), "Not a device type: %s",
                request);
        ServiceAccessControl.allowOnlyServices(call);

        // An empty cluster uuid skips the check, so only a device that reports a different
        // non-empty uuid is refused.
        if (!request.getClusterUuidBytes().isEmpty()) {
            String serverClusterUuid = clusterConfig.getClusterUuid();
            if (!request.getClusterUuid().equals(serverClusterUuid)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Refusing to register device %d (%s %s %s %s) from a different Peldavik cluster (%s). This cluster has uuid: %s. "
                                + "Please reformat and reinitialize the device before using it.",
                        request.getDeviceId(), request.getType(), request.getServiceUuid(), request.getServiceName(),
                        request.getMountPath(), request.getClusterUuid(), serverClusterUuid);
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Refusing to register device from different cluster: %s", request);
            }
        }

        final String serviceUuid = request.getServiceUuid();
        final String serviceName = request.getServiceName();
        final long deviceId = request.getDeviceId();
        final String deviceModel = request.getDeviceModel();
        final String fsUuid = request.getFsUuid();
        final String deviceSerialNumber = request.getDeviceSerialNumber();
        // Trimmed once so that the same slot written with or without surrounding spaces compares
        // equal, both in the location lookup and in the location-change audit check.
        final String deviceLocation = request.getDeviceLocation().trim();
        final String mountPath = request.getMountPath();
        final long deviceCapacity = request.getDeviceCapacity();
        // Converted once and reused for the service type check, the optional unbinding of other
        // devices, location replacement and the final binding.
        final DIRDATAMODEL$DeviceContent$ContentType contentType = DeviceRegistry.toContentType(request.getType());

        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            DeviceEditor device = ds.findDevice(deviceId);
            RpcChecks.checkNotNull(device, "Unknown device id: %s", deviceId);
            
            // Check for device identity using device model and serial
            if ((!deviceModel.isEmpty() && !device.getDeviceModel().equals(deviceModel)) ||
                !(fsUuid.isEmpty() || device.getFsUuid().isEmpty() || device.getFsUuid().equals(fsUuid)) ||
                (!deviceSerialNumber.isEmpty() && !device.getDeviceSerialNumber().equals(deviceSerialNumber))) {
                // Model and serial are compared only when the request sends them. The fs uuid
                // mismatches only when both stored and sent values are non-empty and differ.
                // Example: stored model M1 against requested M2 increments the counter and fails.
                // A stored empty fs uuid with a requested one passes, and the request value is
                // stored below.
                duplicateDeviceRegistrations.increment();
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "Device id %d has wrong device serial or model. Duplicate device id?"
                        + " Registered: %s, refused registration of device %d with device_model=%s / device_serial_number=%s / fs_uuid=%s",
                        deviceId, device, deviceId, deviceModel, deviceSerialNumber, fsUuid);
            }

            DeviceService deviceService = ds.getService(serviceUuid);
            // A service that already holds devices of one content type cannot register a device of
            // another type. A service with no devices yet (null) passes.
            RpcChecks.checkArgument(deviceService == null || deviceService.getContentType() == contentType,
                        "Service %s is already registered with a different service type. "
                        + "The requested service type %s does not match.",
                        deviceService, request.getType());
            // With the flag set, every device the service currently holds loses this service's
            // binding for the type, possibly including the device being registered.
            // updateContentService below binds that device again within the same transaction.
            if (deviceService != null && request.getDeregisterAllOtherDeviceLocations()) {
                for (AbstractDevice instance : deviceService.getDevices()) {
                    DeviceEditor s = ds.editDevice(instance);
                    if (s == null) {
                        continue;
                    }
                    s.deregisterContentService(contentType, serviceUuid);
                }
                Logging.logMessage(Logging.LEVEL_INFO, this, "Service %s has deregistered all its devices", serviceUuid);
            }

            // Example: if device 5 sits at this service's location and device 9 now registers
            // there, device 5 loses its content binding of this type and its LED is switched off.
            // That is logged as an error unless device 5 is decommissioned. The registering device
            // itself is skipped. More than one match is logged as a warning first.
            if (!deviceLocation.isEmpty()) {
                Collection<DeviceEditor> devices = ds.findDevicesAtLocation(serviceUuid, deviceLocation);
                if (devices.size() > 1) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Found %d devices in location '%s' for service %s when registering device %d",
                            devices.size(), deviceLocation, serviceUuid, deviceId);
                }
                for (DeviceEditor s : devices) {
                    if (s.getDeviceId() == deviceId) {
                        // Checked only when assertions are enabled: both lookups must return the
                        // same editor instance for this id.
                        assert s == device : "Ambigious devices for device ID: " + deviceId;
                        continue;
                    }
                    if (s.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
                        Logging.logMessage(Logging.LEVEL_ERROR, this,
                                "Device %d replaces device %d (mode %s) for location: '%s'",
                                deviceId, s.getDeviceId(), s.getDeviceStatus(), deviceLocation);
                    } else {
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Device %d replaces decommissioned device %d for location: '%s'",
                                deviceId, s.getDeviceId(), deviceLocation);
                    }
                    // Deregister the old location
                    s.deregisterContent(contentType);
                    // Reset the status light to off.
                    s.setLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus.OFF);
                }
            }

            // Log devices smaller than 20GB.
            if (deviceCapacity < minDeviceCapacityBytes) {
                // The limit is 20 * 1024 * 1024 * 1024L = 21,474,836,480 bytes. The L on the last
                // factor makes that step a long multiplication. In int arithmetic the product is
                // exactly 5 * 2^32 and wraps to 0, so no capacity would ever fall below it. Small
                // devices, including a capacity of 0, are only logged, never refused.
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Device %d being registered by %s has an unexpected small capacity of %s, either this is a pre-3.0 service,"
                        + " a small test device or some error.",
                        deviceId, serviceUuid, DurationFormat.formatBytes(deviceCapacity));
            }

            // Read before updateContentService overwrites the entry, so both audit checks below
            // compare against the previous service and location.
            String previousServiceUuid = null;
            String previousDeviceLocation = null;
            DeviceContentEntry entry = device.getContent(contentType);
            if (entry != null && entry.hasLastSeenServiceUuid()) {
                previousServiceUuid = entry.getLastSeenServiceUuid();
                previousDeviceLocation = entry.getLastSeenDeviceLocation();
            }

            // Maps between the two enums by constant name. A request value with no HardwareType
            // constant of the same name makes Enum.valueOf throw IllegalArgumentException.
            device.setDetectedDiskType(DIRDATAMODEL$StorageDevice$HardwareType.valueOf(request.getDetectedDiskType().name()));
            device.setDeviceCapacity(deviceCapacity);
            device.setFsUuid(fsUuid);
            device.updateContentService(contentType, serviceUuid,
                    serviceName, deviceLocation, mountPath);
            // An event is written on the first registration (previous service null) and whenever
            // the hosting service changes. A service that re-registers the same device writes
            // none.
            if (!serviceUuid.equals(previousServiceUuid)) {
                ds.logAuditEvent(
                        request.getServiceUuidBytes(),
                        "Registered device " + deviceId + " " + serviceName
                                + " " + DurationFormat.formatBytes(deviceCapacity)
                                + " (serial " + deviceSerialNumber + ", type "
                                + request.getType() + ") on service " + serviceUuid
                                + (mountPath.isEmpty() ? "" : ":" + mountPath)
                                + (deviceLocation.isEmpty() ? "" : " DeviceLocation: " + deviceLocation)
                                + (previousServiceUuid == null ? "" : ", previous service was " + previousServiceUuid),
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                        Long.toString(deviceId),
                        null);
            }
            // Only a change between two non-empty locations is audited. For example, bay3 to bay4
            // is logged, but an empty previous location to bay4 is not.
            if (!Strings.isNullOrEmpty(previousDeviceLocation) && !deviceLocation.isEmpty() &&
                    !deviceLocation.equals(previousDeviceLocation)) {
                ds.logAuditEvent(
                        request.getServiceUuidBytes(),
                        "Registered device " + deviceId + " " + serviceName
                                + " (serial " + deviceSerialNumber + ", type "
                                + request.getType() + ") on service " + serviceUuid
                                + " changed DeviceLocation from " + previousDeviceLocation + " to " +deviceLocation,
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                        Long.toString(deviceId),
                        null);
            }

            ds.commit();
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d (%s %s) has been registered by service %s (%s:%s)",
                deviceId, request.getType(), DurationFormat.formatBytes(deviceCapacity), serviceUuid,
                serviceName, mountPath);

        call.sendResponse(DIRREGISTRY$RegisterLocationResponse.getDefaultInstance(), null);
    }

    /**
     * Return storage device states. You can pass in a list of device ids.
     * Only devices mentioned in that list will be returned.
     * You can filter for only available devices
     * (a device is available if it has at least one available service).
     * 
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    public void getStorageDevices(DIRREGISTRY$GetStorageDevicesRequest request, RpcCall call) throws ErrorResponseException {
        // Management callers need DEVICE_LIST. Everyone else must be identified as a service, and
        // the same split guards getServices and listDevices.
        if (accessControl.hasManagementAccess(call)) {
            accessControl.resolveAccessScope(call).checkPermission(Permission.DEVICE_LIST);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        DIRREGISTRY$GetStorageDevicesResponse$Builder response = DIRREGISTRY$GetStorageDevicesResponse.newBuilder();
        // An empty id list becomes null, which means all devices. A mode filter becomes a
        // one-element set, and an absent type filter becomes null.
        response.addAllDevice(listDeviceStates(
                request.getDeviceIdCount() > 0 ?
                        Sets.newHashSet(request.getDeviceIdList()) : null,
                request.hasOnlyMode() ? ImmutableSet.of(request.getOnlyMode()) : null,
                request.hasOnlyType() ? request.getOnlyType() : null,
                request.getOnlyAvailable()));
        call.sendResponse(response.build(), null);
    }

    /**
     * Devices are chosen either by the status filter over the whole registry or from the explicit
     * id list. Each device then gets one content record per content entry. Entries without a live
     * registration become unavailable stubs carrying last-seen data. The availability and type
     * filters apply only after that loop, because they depend on flags it sets.
     */
    public List<DIRREGISTRY$StorageDeviceState> listDeviceStates(Collection<Long> deviceIds,
            Set<DIRDATAMODEL$StorageDevice$Status> modeFilter, DIRTYPES$ServiceOrDeviceType typeFilter,
            boolean availableDevicesOnly) throws ErrorResponseException {
        List<DIRREGISTRY$StorageDeviceState> deviceStates = new ArrayList<DIRREGISTRY$StorageDeviceState>();

        List<DIRDATAMODEL$StorageDevice> devices;
        if (deviceIds == null) {
            devices = storageDevices.devicesMatching(new DeviceStatusFilter(this, modeFilter));
        } else {
            devices = new ArrayList<DIRDATAMODEL$StorageDevice>();
            for (final long deviceId : deviceIds) {
                DIRDATAMODEL$StorageDevice device = storageDevices.getDevice(Long.toString(deviceId));
                // Unknown ids are dropped without an error, and so are devices whose status is
                // outside the mode filter. fetchDeviceInfos, by contrast, throws on an unknown id.
                if (device != null && (modeFilter == null || modeFilter.contains(device.getDeviceStatus()))) {
                    devices.add(device);
                }
            }
        }

        DIRDATAMODEL$DeviceContent$ContentType contentType = typeFilter == null ? null :
            DeviceRegistry.toContentType(typeFilter);

        // The same registry state object is passed to findDeviceInfo for every device in this
        // response.
        RegistryState snapshot = SystemStateProvider.getState();
        for (DIRDATAMODEL$StorageDevice device : devices) {
            boolean anyServiceAvailable = false;
            boolean hasContentOfType = false;
            String someServiceUuid = null;
            String lastSeenServiceUuid = null;

            DIRREGISTRY$StorageDeviceState$Builder state = DIRREGISTRY$StorageDeviceState.newBuilder();
            for (DIRDATAMODEL$DeviceContent service : device.getContentList()) {
                // Tracks the last entry of the requested type. Its service uuid can be empty when
                // that entry is unbound, and Strings.isNullOrEmpty below then treats it as absent.
                if (contentType != null && service.getContentType() == contentType) {
                    hasContentOfType = true;
                    someServiceUuid = service.getServiceUuid();
                }
                DIRDATAMODEL$NetworkServiceRegistration registration = null;
                if (!service.getServiceUuid().isEmpty()) {
                    registration = serviceRegistrations.getRegistration(service.getServiceUuid());
                }

                // Stubs are always marked unavailable and never change anyServiceAvailable.
                // Last-seen fields are copied only when non-empty, and the deregistration time
                // only when present.
                if (registration == null) {
                    // Export stub information... Last service info is left on the device.
                    DIRREGISTRY$StorageDeviceState$Content$Builder content = DIRREGISTRY$StorageDeviceState$Content.newBuilder()
                        .setContentType(toDeviceType(service.getContentType()))
                        .setIsAvailable(false)
                        .setLastContentAvailableMs(service.getLastContentAvailableMs())
                        .setLastContentUnavailableMs(service.getLastContentUnavailableMs());

                    if (!service.getLastSeenServiceUuid().isEmpty()) {
                        content.setLastSeenServiceUuid(service.getLastSeenServiceUuid());
                    }
                    if (!service.getLastSeenServiceName().isEmpty()) {
                        content.setLastSeenServiceName(service.getLastSeenServiceName());
                    }
                    if (!service.getLastSeenMountPath().isEmpty()) {
                        content.setLastSeenMountPath(service.getLastSeenMountPath());
                    }
                    if (service.hasDeregisteredAtMs()) {
                        content.setDeregisteredAtMs(service.getDeregisteredAtMs());
                    }

                    state.addContent(content);
                    continue;
                }

                // Availability is looked up with the non-hosting flag derived from the registered
                // service type.
                RegistryStatus status = serviceAvailability.getServiceStatus(
                        service.getServiceUuid(), isNonHostingService(registration.getServiceType()));
                anyServiceAvailable |= status.getIsAvailable();

                DIRREGISTRY$StorageDeviceState$Content$Builder content = DIRREGISTRY$StorageDeviceState$Content.newBuilder()
                        .setServiceUuid(service.getServiceUuid())
                        .setLastSeenTimestampMs(status.getLastSeenMs())
                        .setIsAvailable(status.getIsAvailable())
                        .setContentType(toDeviceType(service.getContentType()))
                        .setHostname(registration.getHostname())
                        .addAllNetworkAddresses(registration.getNetworkAddressesList())
                        .setLastContentAvailableMs(service.getLastContentAvailableMs())
                        .setLastContentUnavailableMs(service.getLastContentUnavailableMs());
                // anyServiceAvailable already includes this entry, so an available entry never
                // carries a last-seen uuid. Once any entry of the device is available, later
                // entries stop carrying one as well.
                if (service.hasLastSeenServiceUuid() && !anyServiceAvailable) {
                    content.setLastSeenServiceUuid(service.getLastSeenServiceUuid());
                }
    
                // Keeps the uuid of the last entry that had a live registration. It is the
                // fallback service for the failure domain lookup below.
                lastSeenServiceUuid = service.getServiceUuid();
                state.addContent(content);
            }

            // Example: with availableDevicesOnly set, a device whose entries are all stubs or
            // unavailable services is omitted. With a type filter, a device holding no entry of
            // that type is omitted.
            if (availableDevicesOnly && !anyServiceAvailable) {
                continue;
            }
            if (typeFilter != null && !hasContentOfType) {
                continue;
            }
            
            // toDeviceHealthState throws for any health status other than HEALTHY or DEFECTIVE,
            // and that failure aborts the whole listing.
            state.setDeviceHealth(toDeviceHealthState(device.getDeviceHealth()));
            if (device.hasDeviceHealthMetricSample()) {
                state.setDeviceHealthMetricSample(toMetricSampleState(device.getDeviceHealthMetricSample()));
            }

            state.setLabelBytes(device.getDeviceLabelBytes());
            state.setDeviceModelBytes(device.getDeviceModelBytes());
            state.setDeviceSerialNumberBytes(device.getDeviceSerialNumberBytes());
            state.setDeviceId(device.getDeviceId());
            state.setTags(DIRREGISTRY$DeviceTags.newBuilder().addAllTags(device.getTagsList()));
            state.setLastCleanupMs(device.getLastCleanupMs());
            state.setLastFstrimMs(device.getLastFstrimMs());
            state.setLastDeviceAvailableMs(device.getLastDeviceAvailableMs());
            state.setDeviceEmptySinceMs(device.getDeviceEmptySinceMs());
            
            if (device.hasDeviceStatus()) {
                state.setStatus(device.getDeviceStatus());
            }
            if (device.hasLatestDeviceModeChangeOwner()) {
                state.setLatestDeviceModeChangeOwner(device.getLatestDeviceModeChangeOwner());
            }
            if (device.hasLedStatus()) {
                state.setLedStatus(device.getLedStatus());
            }
            state.setDetectedDiskType(DIRREGISTRY$DeviceHardwareType.valueOf(device.getDetectedDiskType().name()));
            DIRREGISTRY$DynamicStorageDeviceInfo dynamicInformation =
                    dynamicDeviceInfo.findDeviceInfo(snapshot, device.getDeviceId());
            state.setDynamicInformation(dynamicInformation);
            // Example: a stored capacity of 0 falls back to the capacity that dynamic device info
            // reports. Any positive stored value takes precedence.
            state.setDeviceCapacity(device.getDeviceCapacity() > 0 ? device.getDeviceCapacity() :
                dynamicInformation.getCapacityBytes());
            // Prefers the service on the entry of the requested type, then the last registered
            // service. A device with neither gets no failure domains.
            if (!Strings.isNullOrEmpty(someServiceUuid) || !Strings.isNullOrEmpty(lastSeenServiceUuid)) {
                state.addAllFailureDomainInfos(failureDomains.lookupFailureDomains(
                        Strings.isNullOrEmpty(someServiceUuid) ? lastSeenServiceUuid : someServiceUuid));
            }
            state.setMountState(device.getMountState());
            state.setFilesystemCheckBeforeMount(device.getFilesystemCheckBeforeMount());
            state.setTrimDeviceMethod(device.getTrimDeviceMethod());
            deviceStates.add(state.build());
        }

        return deviceStates;
    }

    /**
     * Return the device info for placement for the given device.
     *
     * @param deviceFilter  the device to be placed, or null for all devices.
     * @param filter  filter for device content type e.g. DATA_DEVICE, METADATA_DEVICE, DIR_DEVICE
     * @return DIRREGISTRY.DeviceInfoForPlacement for the placement request.
     */
    @SneakyThrows
    public Collection<DIRREGISTRY$DeviceInfoForPlacement> getDevicePlacementInfo(
            DIRDATAMODEL$StorageDevice deviceFilter, DIRTYPES$ServiceOrDeviceType filter) {
        // Emits at most one record per device, built from that device's first content entry of the
        // requested type. Devices without such an entry are left out. A missing registration makes
        // the device unavailable with no endpoints. When the listing covers all devices and every
        // matching device is unavailable, the call fails.
        final RegistryState dataSnapshot = SystemStateProvider.getState();
        final Collection<DIRDATAMODEL$StorageDevice> devices;
        if (deviceFilter == null) {
            // Add all devices
            devices = storageDevices.devicesMatching(null);
        } else {
            devices = Collections.singletonList(deviceFilter);
        }
        Collection<DIRREGISTRY$DeviceInfoForPlacement> deviceInfos =
                new ArrayList<DIRREGISTRY$DeviceInfoForPlacement>();

        DIRDATAMODEL$DeviceContent$ContentType requestedDeviceType = DeviceRegistry.toContentType(filter);
        int contentAvailable = 0;
        int contentDevices = 0;
        for (DIRDATAMODEL$StorageDevice device : devices) {
            DIRREGISTRY$DeviceInfoForPlacement$Builder builder = DIRREGISTRY$DeviceInfoForPlacement.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setTags(DIRREGISTRY$DeviceTags.newBuilder().addAllTags(device.getTagsList()))
                    .setMode(device.getDeviceStatus());

            DIRREGISTRY$DynamicStorageDeviceInfo dynamicInformation =
                    dynamicDeviceInfo.findDeviceInfo(dataSnapshot, device.getDeviceId());
            // Uses the same capacity fallback as listDeviceStates: the stored value when positive,
            // otherwise the dynamic one.
            builder.setCapacityBytes(device.getDeviceCapacity() > 0 ? device.getDeviceCapacity() :
                dynamicInformation.getCapacityBytes());
            builder.setUsedBytes(dynamicInformation.getUsedBytes());

            builder.setObjectLoaderFetchingBytes(dynamicInformation.getObjectLoaderFetchingBytes());
            builder.setHardwareType(DIRREGISTRY$DeviceHardwareType.valueOf(device.getDetectedDiskType().name()));
            builder.setFileReferenceCount(dynamicInformation.getFileCount());
            // Starts as unavailable, so a device is available only if its matching entry has a
            // registration that the health monitor reports as available.
            builder.setIsAvailable(false);

            for (DIRDATAMODEL$DeviceContent service : device.getContentList()) {
                if (service.getContentType() != requestedDeviceType) {
                    continue;
                }

                final String serviceUuid = service.getServiceUuid();
                final DIRDATAMODEL$NetworkServiceRegistration registration =
                        serviceRegistrations.getRegistration(serviceUuid);
                if (registration == null) {
                    builder.setIsAvailable(false);
                } else {
                    // Both asserts run only with assertions enabled. They check that a stored
                    // registration has a uuid and is of a hosting type.
                    assert !serviceUuid.isEmpty() : "Service registration " + registration + " without UUID";
                    assert !isNonHostingService(registration.getServiceType()) :
                        "Clients must not host devices.";

                    builder.addAllNetworkEndpoint(registration.getNetworkAddressesList());

                    // Passes false as the non-hosting flag because the matching service is
                    // expected to be a hosting one, as the assert above checks.
                    RegistryStatus serviceStatus = serviceAvailability.getServiceStatus(serviceUuid, false);
                    builder.setIsAvailable(serviceStatus.getIsAvailable());
                    if (serviceStatus.getIsAvailable()) {
                        contentAvailable++;
                    }
                }
        
                // Counts every device that has an entry of the requested type, available or not.
                // The check after the loop uses this count.
                contentDevices++;
                // An unbound entry falls back to the service that last held it. Its failure
                // domains still describe where the device sat.
                String serviceId = serviceUuid.isEmpty() ? service.getLastSeenServiceUuid() : serviceUuid;
                if (!serviceId.isEmpty()) {
                    builder.setServiceUuid(serviceId);
                    builder.addAllFailureDomainInfo(
                        failureDomains.lookupFailureDomains(serviceId));
                }
                deviceInfos.add(builder.build());
                // Stops after the first entry of the requested type, so duplicate entries of one
                // type cannot produce two records for one device.
                break;
            }
        }

        // Fail if every matching device is unavailable, as this points to a monitoring problem.
        if (contentDevices > 0 && contentAvailable == 0 && deviceFilter == null) {
            // Example: ten DATA devices, all unavailable, in a full listing fail with
            // INVALID_STATE. A single-device request never fails here, and a listing with no
            // matching devices returns an empty collection.
            throw new ErrorResponseException(RPC$ErrorType.INVALID_STATE,
                    "All %d known %s devices are found to be unavailable (likely a monitoring problem)",
                    devices.size(), filter);
        }
        return deviceInfos;
    }

    /**
     * Update the state of a particular device, changing e.g.
     * its status, name, tags or types.
     *
     * @param call the call to respond to
     * @param request request fields
     * @throws ErrorResponseException if the update failed for some reason
     */
    @Override
    public void updateDevice(final DIRREGISTRY$UpdateDeviceRequest request, RpcCall call)
            throws ErrorResponseException {
        // Any field except the LED requires DEVICE_UPDATE, and the LED requires DEVICE_UPDATE_LED.
        // A request that changes only the LED therefore needs only the LED permission. All
        // validation that can reject the request runs before the first setter, and everything is
        // committed once at the end.
        AccessContext context = accessControl.resolveAccessScope(call);
        
        if (request.hasNewName() || request.hasNewStatus() ||
                request.hasDeviceTags() || request.getDeviceTypeCount() > 0 || request.hasRemoveDeviceTypes() ||
                request.hasDeviceHealth() || request.hasMountState() ||
                request.hasFilesystemCheckBeforeMount() || request.hasTrimDeviceMethod()) {
            context.checkPermission(Permission.DEVICE_UPDATE);
        }
        if (request.hasLedStatus()) {
            context.checkPermission(Permission.DEVICE_UPDATE_LED);
        }
        
        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            final long deviceId = request.getDeviceId();
            DeviceEditor device = ds.findDevice(deviceId);
            RpcChecks.checkNotNull(device, "Device %d does not exist", deviceId);

            // Check input values before modifying anything.
            DIRDATAMODEL$StorageDevice$Status newDeviceStatus = request.hasNewStatus() ? request.getNewStatus() : null;
            DIRDATAMODEL$StorageDevice$MountState newDeviceMountState =
                    request.hasMountState() ? request.getMountState() : null;
            // If mount state switches to UNMOUNTED then also set the device status
            // to OFFLINE or REGENERATE.
            if (newDeviceMountState == DIRDATAMODEL$StorageDevice$MountState.UNMOUNTED) {
                // Example: a device in ONLINE, or a request for ONLINE, combined with UNMOUNTED
                // becomes OFFLINE. Otherwise a device in DRAIN, or a request for DRAIN, becomes
                // REGENERATE. An ONLINE device asked for DRAIN plus UNMOUNTED therefore lands in
                // OFFLINE, because the first branch wins. Other statuses are left as they are.
                if (device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE
                        || newDeviceStatus == DIRDATAMODEL$StorageDevice$Status.ONLINE) {
                    newDeviceStatus = DIRDATAMODEL$StorageDevice$Status.OFFLINE;
                } else if ((device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.DRAIN)
                        || (newDeviceStatus == DIRDATAMODEL$StorageDevice$Status.DRAIN)) {
                    newDeviceStatus = DIRDATAMODEL$StorageDevice$Status.REGENERATE;
                }
            }

            if (newDeviceStatus != null) {
                // Validates the transition for this one device before any field changes.
                DeviceStatusChanger.checkStatusChange(ds, newDeviceStatus, Collections.singletonList(device));
            }

            // Runs for every request whose target is ONLINE or DRAIN, even when the device is
            // already in that status. Any physical disk overage denies the change. An HDD overage
            // denies HDD types, which include UNKNOWN, and an SSD overage denies SSD types.
            // Example: an NVMe device is allowed when only HDD capacity is over license.
            if (newDeviceStatus == DIRDATAMODEL$StorageDevice$Status.ONLINE
                    || newDeviceStatus == DIRDATAMODEL$StorageDevice$Status.DRAIN) {
                // Check license restrictions.
                Set<QUOTADATAMODEL$Resource$Unit> overageUnits =
                        licenseManager.loadEnforcedResourceUnits(physicalDiskResources);

                RpcChecks.checkArgument(!overageUnits.contains(QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE),
                        "Denied device mode change because it would exceed licensed device capacity."
                                + " Decommission other DATA device first.");
                RpcChecks.checkArgument(!hddHardwareTypes.contains(device.getDetectedDiskType()) ||
                                !overageUnits.contains(QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE),
                        "Denied device mode change because it would exceed licensed HDD device capacity."
                                + " Decommission other DATA device first.");
                RpcChecks.checkArgument(!ssdHardwareTypes.contains(device.getDetectedDiskType()) ||
                                !overageUnits.contains(QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE),
                        "Denied device mode change because it would exceed licensed SSD device capacity."
                                + " Decommission other DATA device first.");
            }

            // Only NONE is accepted for a device whose detected type is not an SSD type. For
            // example, a rotating disk asked for any other method is rejected.
            DIRDATAMODEL$StorageDevice$TrimDeviceMethod trimDeviceMethod = null;
            if (request.hasTrimDeviceMethod()) {
                trimDeviceMethod = request.getTrimDeviceMethod();
                RpcChecks.checkArgument(
                        trimDeviceMethod == DIRDATAMODEL$StorageDevice$TrimDeviceMethod.NONE ||
                                ssdHardwareTypes.contains(device.getDetectedDiskType()),
                        "Trim method %s for device (%d) of hardware type %s is not supported",
                        trimDeviceMethod, deviceId, device.getDetectedDiskType());
            }

            // Validate device tags. If device tags are set, they should
            // contain valid characters and they should be unique.
            Collection<String> deviceTags = request.hasDeviceTags() ?
                    parseDeviceTags(request.getDeviceTags()) : null;

            // Collect device types to add or remove.
            Collection<DIRDATAMODEL$DeviceContent$ContentType> newDeviceTypes = EnumSet
                    .noneOf(DIRDATAMODEL$DeviceContent$ContentType.class);
            Collection<DIRDATAMODEL$DeviceContent$ContentType> removedDeviceTypes = EnumSet
                    .noneOf(DIRDATAMODEL$DeviceContent$ContentType.class);
            // One flag covers the whole list, so a request either adds all listed types or removes
            // all of them. Removal needs an existing entry that holds no data, and addition needs
            // the entry to be absent. Listing the same type twice passes both checks, and the
            // EnumSet keeps it once.
            for (DIRTYPES$ServiceOrDeviceType type : request.getDeviceTypeList()) {
                DIRDATAMODEL$DeviceContent$ContentType contentType = DeviceRegistry.toContentType(type);
                RpcChecks.checkArgument(DeviceContentInfo.isSupportedType(contentType),
                        "Invalid device content type %s %s", type,
                        request.getRemoveDeviceTypes() ? "to remove" : "to add");
                if (request.getRemoveDeviceTypes()) {
                    if (device.hasContentData(contentType)) {
                        throw new ErrorResponseException(RPC$ErrorType.ENTITY_IN_USE,
                                "Cannot remove device type %s: Device in use", type);
                    }
                    if (!device.hasContentEntry(contentType)) {
                        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                                "Device %d is not of type %s", deviceId, type);
                    }
                    removedDeviceTypes.add(contentType);
                } else {
                    if (device.hasContentEntry(contentType)) {
                        throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                                "Device %d is already of type %s", deviceId, type);
                    }
                    newDeviceTypes.add(contentType);
                }
            }

            // Null when absent. The same comment is attached to every audit event this request
            // produces.
            final ByteString comment = request.hasComment() ? 
                    request.getCommentBytes() : null;

            if (newDeviceStatus != null) {
                // An audit event is written only when DeviceModeSwitch reports that the status
                // changed. The health test below sees the health stored before this request,
                // because a health update in the same request is applied later.
                if (DeviceModeSwitch.setDeviceStatusByUser(ds, device, newDeviceStatus, context.getUserNameBytes())) {
                    ds.logAuditEvent(context.getUserNameBytes(),
                            "Changed device status to " + newDeviceStatus,
                            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);

                    if (newDeviceStatus == DIRDATAMODEL$StorageDevice$Status.DRAIN &&
                            device.getDeviceHealth().getHealthStatus()
                                    == DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE) {
                        device.applyDefaults(deviceDefectTracker.getDefaults(deviceId));
                    }
                }
            }

            // The setters from here on report whether the value changed, and an audit event
            // follows only a real change. Resending the current value therefore leaves no audit
            // entry. Tags are the exception.
            if (request.hasLedStatus()) {
                if (device.setLedStatus(request.getLedStatus())) {
                    ds.logAuditEvent(context.getUserNameBytes(),
                            "Changed device LED status to " + request.getLedStatus(),
                            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
                }
            }

            // Tests the value rather than its presence. An explicitly empty name still triggers
            // the DEVICE_UPDATE check but changes nothing.
            if (!request.getNewName().isEmpty()) {
                if (device.setLabel(request.getNewName())) {
                    ds.logAuditEvent(context.getUserNameBytes(),
                            "Changed device label to " + request.getNewName(),
                            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
                }
            }
            
            if (newDeviceMountState != null) {
                if (device.setMountState(newDeviceMountState)) {
                    ds.logAuditEvent(context.getUserNameBytes(),
                            "Changed device mount state to " + newDeviceMountState,
                            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
                }
            }

            // Process device health status
            DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth =
                    request.hasDeviceHealth() ?
                            DeviceRegistry.toProtoHealth(request.getDeviceHealth()) : null;
            // The request health is converted to the stored form first, and the event records the
            // new health status.
            if (deviceHealth != null && device.setDeviceHealth(deviceHealth)) {
                ds.logAuditEvent(context.getUserNameBytes(),
                        "Changed device health to " + deviceHealth.getHealthStatus(),
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
            }

            if (request.hasFilesystemCheckBeforeMount() &&
                    device.setFilesystemCheckBeforeMount(request.getFilesystemCheckBeforeMount())) {
                ds.logAuditEvent(context.getUserNameBytes(),
                        "Switched file system checking before mounting to: " +
                                request.getFilesystemCheckBeforeMount(),
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
            }

            if (request.hasTrimDeviceMethod() && device.setTrimDeviceMethod(trimDeviceMethod)) {
                ds.logAuditEvent(context.getUserNameBytes(),
                        "Switched device trim method to: " +
                                trimDeviceMethod,
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
            }

            // Replaces the whole tag set and always writes an audit event, even when the tags are
            // unchanged. An empty tag list clears the device's tags.
            if (deviceTags != null) {
                device.setTags(deviceTags);
                ds.logAuditEvent(context.getUserNameBytes(),
                        "Changed device tags to " + deviceTags,
                        DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
            }

            for (DIRDATAMODEL$DeviceContent$ContentType type : newDeviceTypes) {
                if (device.addContentType(type)) {
                    ds.logAuditEvent(context.getUserNameBytes(),
                            "Added device type " + type + " to device",
                            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
                }
            }

            for (DIRDATAMODEL$DeviceContent$ContentType type : removedDeviceTypes) {
                if (device.removeContent(type)) {
                    ds.logAuditEvent(context.getUserNameBytes(),
                            "Removed device type " + type + " from device",
                            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(deviceId), comment);
                }
            }

            // All changes and their audit events are committed together. If an earlier step
            // throws, commit is never reached.
            ds.commit();
        }

        call.sendResponse(DIRREGISTRY$UpdateDeviceResponse.getDefaultInstance(), null);
    }

    /**
     * Validate the device tags and return them as a set.
     */
    private static Collection<String> parseDeviceTags(DIRREGISTRY$DeviceTags tags)
            throws ErrorResponseException {
        // An empty list returns an immutable empty set. Each tag must fully match letters, digits,
        // underscore or hyphen, so a tag containing a space is rejected. Example:
        // ["ssd","fast","ssd"] fails on the third tag because HashSet.add returns false. The
        // returned set has no defined order.
        if (tags.getTagsList().isEmpty()) {
            return Collections.emptySet();
        }

        Collection<String> deviceTags = new HashSet<String>(tags.getTagsCount());
        for (String tag : tags.getTagsList()) {
            RpcChecks.checkArgument(deviceTagPattern.matcher(tag).matches(),
                    "'%s' is not an allowed device tag, must confirm to %s",
                    tag, deviceTagPattern);
            RpcChecks.checkArgument(deviceTags.add(tag),
                    "Duplicate tag '%s' in list %s", tag, tags.getTagsList());
        }
        return deviceTags;
    }


    /**
     * Return the descriptions of the services known to the registry,
     * optionally filtered by service type or service uuid.
     *
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    public void getServices(DIRREGISTRY$GetServicesRequest request, RpcCall call) {
        if (accessControl.hasManagementAccess(call)) {
            accessControl.resolveAccessScope(call).checkPermission(Permission.SERVICES_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }

        DIRREGISTRY$GetServicesResponse$Builder response = DIRREGISTRY$GetServicesResponse.newBuilder();

        // An empty type list selects every type, because EnumSet.copyOf throws
        // IllegalArgumentException when given an empty non-EnumSet collection.
        Set<DIRDATAMODEL$NetworkServiceRegistration$ServiceType> typeFilter =
                request.getServiceTypeList().isEmpty() ?
            allServiceTypes : EnumSet.copyOf(request.getServiceTypeList());
        // This includes unavailable services.
        response.addAllService(listServiceDescriptions(typeFilter, request.getServiceUuid(), false));

        call.sendResponse(response.build(), null);
    }

    /**
     * Passes false as the non-hosting flag whatever the service's type.
     */
    public RegistryStatus getServiceAvailability(final String serviceUuid) {
        return serviceAvailability.getServiceStatus(serviceUuid, false);
    }

    /**
     * Searches across all service types with no type restriction.
     */
    public List<DIRREGISTRY$ServiceDescription> listServices(final String serviceUuid, boolean availableServicesOnly) {
        return listServiceDescriptions(allServiceTypes, serviceUuid, availableServicesOnly);
    }

    /**
     * Returns a view of all the services that are registered in the registry.
     * Note that this also includes clients.
     *
     * @param typeFilter a set of service types to consider. All other types
     *                   are filtered out.
     * @param onlyService if empty, all services are returned, otherwise only
     *                    the service with the given
     *                    serviceUuid. Note that a serviceId will not be found
     *                    if it is not part of the typeFilter.
     * @param availableServicesOnly if true, only the available services are returned.
     * @return a list of the matching services in this cluster.
     */
    public List<DIRREGISTRY$ServiceDescription> listServiceDescriptions(
            final Set<DIRDATAMODEL$NetworkServiceRegistration$ServiceType> typeFilter, final String onlyService,
            boolean availableServicesOnly) {
        // With a uuid given, the result has zero or one element. It is empty when the uuid is
        // unknown or its type is outside the filter. Without a uuid, all registrations of the
        // filtered types are listed. Each entry gets failure domains, availability, its endpoints
        // and a resolved status server.
        boolean serviceUuidSet = !Strings.isNullOrEmpty(onlyService);

        List<DIRDATAMODEL$NetworkServiceRegistration> registrations;
        List<DIRREGISTRY$ServiceDescription> serviceDescriptions =
                new ArrayList<DIRREGISTRY$ServiceDescription>();
        if (serviceUuidSet) {
            registrations = Lists.newArrayList();
            DIRDATAMODEL$NetworkServiceRegistration registration = serviceRegistrations.getRegistration(onlyService);
            if (registration == null) {
                return serviceDescriptions;
            }
            if (typeFilter.contains(registration.getServiceType())) {
                registrations.add(registration);
            }
        } else {
            registrations = serviceRegistrations.getRegistrations(typeFilter);
        }

        for (DIRDATAMODEL$NetworkServiceRegistration registration : registrations) {
            RegistryStatus status = this.serviceAvailability.getServiceStatus(registration.getUuid(),
                    isNonHostingService(registration.getServiceType()));
            if (availableServicesOnly && !status.getIsAvailable()) {
                continue;
            }
            DIRREGISTRY$ServiceDescription$Builder service = DIRREGISTRY$ServiceDescription.newBuilder()
                    .setServiceUuid(registration.getUuid())
                    .setHostname(registration.getHostname())
                    .setServiceType(registration.getServiceType())
                    .setRdmaEnabled(registration.getRdmaEnabled());
            if (!registration.getUuidBytes().isEmpty()) {
                service.addAllFailureDomainInfos(
                    failureDomains.lookupFailureDomains(registration.getUuid()));
            }
            // Without a health status, the service is reported as unavailable, last seen at 0,
            // with release version "unavailable".
            if (status != null) {
                service.setLastSeenTimestampMs(status.getLastSeenMs());
                service.setIsAvailable(status.getIsAvailable());
                service.setReleaseVersion(status.getReleaseVersion());
            } else {
                service
                    .setIsAvailable(false)
                    .setLastSeenTimestampMs(0)
                    .setReleaseVersion("unavailable");
            }
            // A service that has run setupService but not yet registerService has no addresses and
            // is reported as not registered.
            service.setIsRegistered(registration.getNetworkAddressesCount() > 0);

            if (registration.hasStatusServer()) {
                service.setStatusServer(
                        resolveStatusServer(registration.getNetworkAddressesList(), registration.getStatusServer()));
            }

            if (registration.getNetworkAddressesList() != null) {
                for (DIRDATAMODEL$NetworkEndpoint endpoint : registration.getNetworkAddressesList()) {
                    if (endpoint != null) {
                        service.addNetworkAddresses(endpoint);
                    }
                }
            }
            service.setStatusServerToken(registration.getStatusServerToken());
            if (registration.hasAdditionalServiceAddress()) {
                service.setAdditionalServiceAddress(registration.getAdditionalServiceAddress());
            }
            if (registration.hasX509CertificateFingerprint()) {
                service.setX509CertificateFingerprintBytes(
                        registration.getX509CertificateFingerprintBytes());
            }
            serviceDescriptions.add(service.build());
        }
        return serviceDescriptions;
    }

    /**
     * Returns null for an unknown uuid. A service that has only completed setup yields its stored,
     * possibly empty, address list.
     */
    public List<DIRDATAMODEL$NetworkEndpoint> getServiceEndpoints(String serviceUuid) {
        DIRDATAMODEL$NetworkServiceRegistration registration = serviceRegistrations.getRegistration(serviceUuid);
        if (registration == null) {
            return null;
        }
        return registration.getNetworkAddressesList();
    }

    /**
     * Same result as getServiceEndpoints, but through the registry's loading call, which declares
     * ErrorResponseException.
     */
    public List<DIRDATAMODEL$NetworkEndpoint> loadServiceEndpoints(String serviceUuid)
            throws ErrorResponseException {
        DIRDATAMODEL$NetworkServiceRegistration registration = serviceRegistrations.loadRegistration(serviceUuid);
        if (registration == null) {
            return null;
        }
        return registration.getNetworkAddressesList();
    }

    /**
     * Resolve status server list.
     * This method will resolve the given IP addresses, then ask the {@link EndpointSelector}
     * for the preferred access address.
     */
    private DIRDATAMODEL$NetworkEndpoint resolveStatusServer(
            List<DIRDATAMODEL$NetworkEndpoint> ipAddresses,
            DIRDATAMODEL$NetworkEndpoint statusServer) {
        // Builds candidates from the service's own addresses and lets the EndpointSelector order
        // them. The first one keeps its IP but takes the status server's port and protocol.
        // Example: addresses A:7860 and B:7860 with status server port 8080 over HTTP, with B
        // ordered first, give B:8080 over HTTP. With no candidates left, the stored status server
        // is returned as is.
        List<RESOLVER$NetworkEndpoint> preferredStatusServers =
                Lists.newArrayListWithExpectedSize(ipAddresses.size());
        for (DIRDATAMODEL$NetworkEndpoint ep : ipAddresses) {
            try {
                // For an IP literal, getByName only checks the address format, so only malformed
                // strings are logged and dropped here.
                InetAddress.getByName(ep.getIpAddress());
            } catch (UnknownHostException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
                continue;
            }
            preferredStatusServers.add(RESOLVER$NetworkEndpoint.newBuilder()
                    .setIp(ep.getIpAddress())
                    .setPort(ep.getPort())
                    .build());
        }

        List<RESOLVER$NetworkEndpoint> orderedStatusServers =
                this.endpointResolver.filterEndpoints(preferredStatusServers, false);
        if (orderedStatusServers.isEmpty()) {
            return statusServer;
        }

        return DIRDATAMODEL$NetworkEndpoint.newBuilder()
                .setIpAddressBytes(orderedStatusServers.get(0).getIpBytes())
                .setPort(statusServer.getPort())
                .setProtocol(statusServer.getProtocol())
                .build();
    }

    /**
     * Return the audit log.
     *
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    public void getAuditLog(DIRREGISTRY$GetAuditLogRequest request, RpcCall call) {
        // Requires AUDIT_LOG_READ and passes the request through to the audit log service
        // unchanged.
        accessControl.resolveAccessScope(call).checkPermission(Permission.AUDIT_LOG_READ);
                
        call.sendResponse(this.auditLog.getAuditLog(request), null);
    }


    /**
     * Return the latest audit event or empty response if no event is found.
     *
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    public void getLatestEvent(DIRREGISTRY$GetLatestEventRequest request, RpcCall call) {
        // Requires the same permission as getAuditLog. When there is no event, the response stays
        // empty instead of failing.
        accessControl.resolveAccessScope(call).checkPermission(Permission.AUDIT_LOG_READ);
                
        DIRREGISTRY$GetLatestEventResponse$Builder response = DIRREGISTRY$GetLatestEventResponse.newBuilder();
        DIRDATAMODEL$AuditEvent latestEvent = this.auditLog.getLatestEvent(request);
        if (latestEvent != null) {
            response.setLatestEvent(latestEvent);
        }

        // Return the latest audit event to the client if it exists.
        call.sendResponse(response.build(), null);
    }

    @Override
    public void listDevices(DIRREGISTRY$ListDevicesRequest request, RpcCall call) {
        // Access follows the same split as getStorageDevices. An unknown id in the list fails the
        // whole call.
        if (accessControl.hasManagementAccess(call)) {
            accessControl.resolveAccessScope(call).checkPermission(Permission.DEVICE_LIST);
        } else {
            ServiceAccessControl.allowOnlyServices(call);
        }
        DIRREGISTRY$ListDevicesResponse$Builder resp = DIRREGISTRY$ListDevicesResponse.newBuilder();
        resp.addAllDevices(fetchDeviceInfos(request.getDeviceList()));
        call.sendResponse(resp.build(), null);
    }

    /**
     * Return the current state of the list of devices.
     *
     * @param deviceIds list of device identifiers
     * @return current state of the devices
     */
    @SneakyThrows
    public List<DIRREGISTRY$DeviceState> fetchDeviceInfos(Collection<Long> deviceIds) {
        // Keeps the order of the given ids. The first unknown id throws ENTITY_NOT_FOUND, which
        // @SneakyThrows lets through the undeclared signature; getDeviceStates inherits that
        // behaviour.
        List<DIRREGISTRY$DeviceState> response = Lists.newArrayList();
        for (long deviceId : deviceIds) {
            DIRDATAMODEL$StorageDevice device = storageDevices.getDevice(Long.toString(deviceId));
            if (device == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Unknown storage device with device id %d", deviceId);
            }
            
            response.add(toDeviceState(device));
        }
        return response;
    }

    /**
     * Return statistics about the devices, collected in one iteration over
     * all devices.
     *
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    public void getDeviceStats(DIRREGISTRY$GetDeviceStatsRequest request, RpcCall call) {
        // A single registry pass drives DeviceStateCheck, which fills the counters. The
        // one-element array lets the visitor hand an error out of the pass. If one was set, the
        // caller gets that error instead of the counts.
        accessControl.resolveAccessScope(call).checkPermission(Permission.DEVICE_LIST);
        
        final DeviceCounts counts = new DeviceCounts(this);
        final RPC$RPCHeader$ErrorResponse[] error = new RPC$RPCHeader$ErrorResponse[1];
        final RegistryState dataSnapshot = SystemStateProvider.getState();

        storageDevices.devicesMatching(new DeviceStateCheck(this, counts, dataSnapshot, error));

        if (error[0] != null) {
            call.sendErrorResponse(error[0]);
        } else {
            call.sendResponse(DIRREGISTRY$GetDeviceStatsResponse.newBuilder()
                    .setDecommissionedDevice(counts.decommissioned)
                    .setRegisteredDeviceCount(counts.devicesWithService)
                    .setUnassociatedDeviceCount(counts.devicesWithoutService)
                    .setUnavailableDeviceCount(counts.unavailableOnline)
                    .setDefectiveDeviceCount(counts.defectiveNotEmpty)
                    .setUnmountedAvailableDeviceCount(counts.offlineAvailableMounted)
                    .setNotOnlineEmptyUndefectiveDeviceCount(counts.emptyDevices)
                    .setOfflineUndefectiveDeviceCount(counts.offlineNonEmpty)
                    .setOnlineUnavailableUndefectiveDeviceCount(counts.onlineUnavailable)
                    .build(), null);
        }
    }

    /**
     * Assign a device identifier to a new device.
     *
     * @param call the call to respond to
     * @param request parameters describing the device
     */
    @Override
    public void assignDeviceId(final DIRREGISTRY$AssignDeviceIdRequest request, RpcCall call) {
        // Only services may create devices. A request with an empty model is rejected before tags
        // are parsed or the database is touched.
        ServiceAccessControl.allowOnlyServices(call);

        RpcChecks.checkArgument(!request.getDeviceModelBytes().isEmpty(),
                "Device can not be registered without a model.");
        RpcChecks.checkArgument(!request.getDeviceModelBytes().isEmpty(),
                "Device can not be registered without a serial number.");
        
        // Invalid tags are logged and ignored instead of rejecting the device.
        Collection<String> tags; 
        // Unlike updateDevice, invalid tags do not reject the request. They are logged and the
        // device is created with no tags.
        try {
            tags = parseDeviceTags(request.getDeviceTags());
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Ignoring invalid tags while creating "
                    + "device (model:%s; serial:%s; fsUuid:%s): %s",
                    request.getDeviceModel(), request.getDeviceSerialNumber(), request.getFsUuid(), e);
            tags = Collections.emptyList();
        }
        
        // Read before the transaction opens. Its two flags decide whether newly created data and
        // metadata devices start online, and they are passed to registerDevice with the request
        // id.
        GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig config =
                this.configuration.getDeviceManagerConfig();
        long deviceId;
        try (DatabaseTransaction ds = SystemStateProvider.getSnapshot()) {
            deviceId = this.storageDevices
                    .registerDevice(ds, request.getDeviceModel(),
                        request.getDeviceSerialNumber(), request.getFsUuid(), request.getDeviceTypeList(),
                        request.getDetectedHardwareType(),
                        config.getSetCreatedDataDevicesOnline(),
                        config.getSetCreatedMetadataDevicesOnline(),
                        tags,
                        call.getRequestId());
            ds.commit();
        }

        String clusterUuid = clusterConfig.getClusterUuid();
        DIRREGISTRY$AssignDeviceIdResponse response =
                DIRREGISTRY$AssignDeviceIdResponse.newBuilder()
                .setDeviceId(deviceId)
                .setClusterUuid(clusterUuid)
                .build();
        call.sendResponse(response, null);
    }

    /**
     * True only for CLIENT, NFS_PROXY and S3_PROXY, and false for every other type. The value goes
     * to availability lookups.
     */
    public static boolean isNonHostingService(DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType) {
        switch(serviceType) {
            case CLIENT:
            case NFS_PROXY:
            case S3_PROXY:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void resetAuditDatabase(DIRREGISTRY$ResetAuditDatabaseRequest request,
            RpcCall call) {
        // Clearing permission is required even when remove is false. In that case nothing changes
        // and an empty response is still sent.
        accessControl.resolveAccessScope(call).checkPermission(Permission.AUDIT_LOG_CLEAR);
        if (request.getRemove()) {
            this.auditLog.purge();
        }
        
        call.sendResponse(DIRREGISTRY$ResetAuditDatabaseResponse.getDefaultInstance(), null);
    }

    /**
     * Open a stream of device state changes to the caller for the given
     * devices (see {@link DeviceStateStream}).
     *
     * @param call the call to respond to
     * @param request request fields
     */
    @Override
    public void streamDeviceState(DIRREGISTRY$StreamDeviceStateRequest request, RpcCall call) throws ErrorResponseException {
        // This is an internal registry call that is only exposed to services.
        ServiceAccessControl.allowOnlyServices(call);
        // If the database is not ready, checkReady fails the call before any subscription is
        // created.
        this.database.checkReady();
        // Open device state stream.
        this.deviceStateStreamer.subscribe(
                request.getStreamId(), request.getDeviceList(), call);
    }

    @Override
    public void streamDevicesForPlacement(
            DIRREGISTRY$StreamDevicesForPlacementRequest request, RpcCall call) throws ErrorResponseException {
        // This is an internal registry call that is only exposed to services.
        ServiceAccessControl.allowOnlyServices(call);
        // Placement subscribers pass the same service-only access and readiness checks as device
        // state subscribers.
        this.database.checkReady();
        // Open device state stream for placement.
        this.placementStreamer.subscribe(request.getStreamId(), call);
    }

    /**
     * Create a device state struct.
     */
    public static DIRREGISTRY$DeviceState toDeviceState(DIRDATAMODEL$StorageDevice device) {
        // Lists one type per content entry, in list order. The last seen location comes from the
        // first entry that has one, whatever its type. A content type other than the three device
        // types throws IllegalStateException. Mount fields are copied only when present on the
        // device.
        DIRREGISTRY$DeviceState$Builder state = DIRREGISTRY$DeviceState.newBuilder()
            .setDeviceId(device.getDeviceId())
            .setStatus(device.getDeviceStatus())
            .setLedStatus(device.getLedStatus());
        
        String lastSeenDeviceLocation = null;
        for (DIRDATAMODEL$DeviceContent content : device.getContentList()) {
            switch (content.getContentType()) {
            case DATA_DEVICE:
                state.addDeviceType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
                if (lastSeenDeviceLocation == null && content.hasLastSeenDeviceLocation()) {
                    lastSeenDeviceLocation = content.getLastSeenDeviceLocation();
                }
                break;
                
            case METADATA_DEVICE:
                state.addDeviceType(DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
                if (lastSeenDeviceLocation == null && content.hasLastSeenDeviceLocation()) {
                    lastSeenDeviceLocation = content.getLastSeenDeviceLocation();
                }
                break;
                
            case DIR_DEVICE:
                state.addDeviceType(DIRTYPES$ServiceOrDeviceType.DIR_DEVICE);
                if (lastSeenDeviceLocation == null && content.hasLastSeenDeviceLocation()) {
                    lastSeenDeviceLocation = content.getLastSeenDeviceLocation();
                }
                break;
                
            default:
                throw new IllegalStateException();
            }
        }
        if (lastSeenDeviceLocation != null) {
            state.setLastSeenDeviceLocation(lastSeenDeviceLocation);
        }

        DIRREGISTRY$DeviceMountState$Builder mountState =
                DIRREGISTRY$DeviceMountState.newBuilder();

        if (device.hasFsUuid()) {
            mountState.setFsUuid(device.getFsUuid());
        }
        if (device.hasFilesystemCheckBeforeMount()) {
            mountState.setFilesystemCheckBeforeMount(device.getFilesystemCheckBeforeMount());
        }
        if (device.hasMountState()) {
            mountState.setTargetMountState(device.getMountState());
        }

        state.setDeviceMountState(mountState);

        return state.build();
    }

    /**
     * Maps only the three device content types, and any other value throws
     * IllegalArgumentException.
     */
    private static DIRTYPES$ServiceOrDeviceType toDeviceType(DIRDATAMODEL$DeviceContent$ContentType contentType) {
        switch (contentType) {
        case DATA_DEVICE:
            return DIRTYPES$ServiceOrDeviceType.DATA_DEVICE;
        case METADATA_DEVICE:
            return DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE;
        case DIR_DEVICE:
            return DIRTYPES$ServiceOrDeviceType.DIR_DEVICE;
        default:
            throw new IllegalArgumentException("Unknown ContentType " + contentType);
        }
    }

    /**
     * Covers the eight service or proxy types. Device types and anything else throw, which is how
     * setupService rejects a device type.
     */
    private static DIRDATAMODEL$NetworkServiceRegistration$ServiceType toServiceType(
            DIRTYPES$ServiceOrDeviceType serviceOrDeviceType) {
        switch (serviceOrDeviceType) {
        case S3_PROXY:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.S3_PROXY;
        case API_PROXY:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY;
        case WEBCONSOLE:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.WEBCONSOLE;
        case STORAGE_SERVICE:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.STORAGE_SERVICE;
        case METADATA_SERVICE:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE;
        case DIRECTORY_SERVICE:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.DIRECTORY_SERVICE;
        case CLIENT:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT;
        case NFS_PROXY:
            return DIRDATAMODEL$NetworkServiceRegistration$ServiceType.NFS_PROXY;
        default:
            throw new IllegalArgumentException("Unknown ServiceOrDeviceType " + serviceOrDeviceType);
        }
    }

    /**
     * Inverse of toServiceType over the same eight types. buildMinimalRevisions relies on it for
     * every type it collects.
     */
    private static DIRTYPES$ServiceOrDeviceType toServiceOrDeviceType(
            DIRDATAMODEL$NetworkServiceRegistration$ServiceType serviceType) {
        switch (serviceType) {
        case API_PROXY:
            return DIRTYPES$ServiceOrDeviceType.API_PROXY;
        case DIRECTORY_SERVICE:
            return DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE;
        case METADATA_SERVICE:
            return DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE;
        case NFS_PROXY:
            return DIRTYPES$ServiceOrDeviceType.NFS_PROXY;
        case S3_PROXY:
            return DIRTYPES$ServiceOrDeviceType.S3_PROXY;
        case STORAGE_SERVICE:
            return DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE;
        case WEBCONSOLE:
            return DIRTYPES$ServiceOrDeviceType.WEBCONSOLE;
        case CLIENT:
            return DIRTYPES$ServiceOrDeviceType.CLIENT;
        default:
            throw new IllegalArgumentException("Unknown ServiceType " + serviceType);
        }
    }
    
    /** Types to return when access all services. */
    private final static Set<DIRDATAMODEL$NetworkServiceRegistration$ServiceType> allServiceTypes =
            Collections.unmodifiableSet(EnumSet.allOf(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.class));

    @Override
    public void getDeviceMountStates(DIRREGISTRY$GetDeviceMountStatesRequest request,
            RpcCall call) {
        // The fsck policy defaults to DISABLE when the configuration database is not set. Reported
        // states are indexed by fs uuid, so a later entry with the same uuid replaces an earlier
        // one. DeviceMountStateUpdater then walks all devices and writes into the response
        // builder.
        ServiceAccessControl.allowOnlyServices(call);

        GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig$AutoFilesSystemCheckOnDeviceMount defaultCheckPolicy
                = GLOBALCONFIGURATION$SystemConfiguration$DeviceManagerConfig$AutoFilesSystemCheckOnDeviceMount.DISABLE;
        if (this.configuration.isDbSet()) {
            defaultCheckPolicy = this.configuration.getDeviceManagerConfig().getFsckBeforeMount();
        }

        Map<String, DIRREGISTRY$DeviceMountState> deviceStateMap = Maps.newHashMap();
        for (DIRREGISTRY$DeviceMountState m : request.getDeviceMountStateList()) {
            deviceStateMap.put(m.getFsUuid(), m);
        }

        DIRREGISTRY$GetDeviceMountStatesResponse$Builder ds =
                DIRREGISTRY$GetDeviceMountStatesResponse.newBuilder();
        this.storageDevices.devicesMatching(new DeviceMountStateUpdater(this, deviceStateMap, ds,
                defaultCheckPolicy));
        call.sendResponse(ds.build(), null);
    }

    @Override
    public void getDeviceTags(final DIRREGISTRY$GetDeviceTagsRequest request, RpcCall call) {
        // Collects the union of all devices' tags into a set, so a tag shared by many devices
        // appears once.
        accessControl.resolveAccessScope(call).checkPermission(Permission.DEVICE_TAGS_GET);
        
        Collection<String> tags = Sets.newHashSet();
        this.storageDevices.devicesMatching(new TagCollector(this, (java.util.Set<String>) tags));
        call.sendResponse(DIRREGISTRY$GetDeviceTagsResponse.newBuilder()
                .addAllTag(tags)
                .build(), null);
    }

    /**
     * Gets the failure domain of a service. A failure domain is a path like string,
     * constructed from domain type and name.
     *
     * @param serviceUuid to lookup failure domains
     * @return a path like string representing the failure domain of this service.
     */
    public String getFailureDomainPath(final String serviceUuid) {
        // Sorts a copy, leaving the looked-up list unchanged, then skips MACHINE domains and the
        // NONE name. The rest are concatenated as TYPE=name with no separator. Example: domains
        // X=a and Y=b in that order give "X=aY=b", and a service with only skipped domains gets an
        // empty string.
        List<DIRREGISTRY$FailureDomainInfo> failureDomains = Lists.newArrayList(
                this.failureDomains.lookupFailureDomains(serviceUuid));
        Collections.sort(failureDomains, failureDomainComparator);

        String failureDomainPath = "";
        for (DIRREGISTRY$FailureDomainInfo domainInfo : failureDomains) {
            // Skip MACHINE failure domains and the default NONE failure domain.
            if (domainInfo.getDomainType() == GLOBALCONFIGURATION$FailureDomainType.MACHINE ||
                domainInfo.getNameBytes().equals(FailureDomains.NONE_NAME)) {
                continue;
            }
            failureDomainPath += domainInfo.getDomainType() + "=" + domainInfo.getName();
        }
        return failureDomainPath;
    }
    
    /**
     * Copies the error report only when it is non-empty. The builder is returned unbuilt so that
     * callers can set it on a parent state.
     */
    public static DIRREGISTRY$StorageDeviceState$DeviceHealth$Builder toDeviceHealthState(
            DIRDATAMODEL$StorageDevice$DeviceHealth deviceHealth) {
        DIRREGISTRY$StorageDeviceState$DeviceHealth$Builder health =
                DIRREGISTRY$StorageDeviceState$DeviceHealth.newBuilder()
                .setHealthStatus(toHealthStatus(deviceHealth.getHealthStatus()));
        if (!deviceHealth.getErrorReportBytes().isEmpty()) {
            health.setErrorReportBytes(deviceHealth.getErrorReportBytes());
        }
        return health;
    }

    /**
     * Only HEALTHY and DEFECTIVE map across. Any other status throws
     * UnsupportedOperationException.
     */
    private static DIRREGISTRY$StorageDeviceState$DeviceHealth$DeviceHealthStatus toHealthStatus(
            DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus status) {
        switch (status) {
        case HEALTHY:
            return DIRREGISTRY$StorageDeviceState$DeviceHealth$DeviceHealthStatus.HEALTHY;
        case DEFECTIVE:
            return DIRREGISTRY$StorageDeviceState$DeviceHealth$DeviceHealthStatus.DEFECTIVE;
        default:
            throw new UnsupportedOperationException("Unsupported state: " + status);
        }
    }

    /**
     * Copies only positive counts. Zero and negative counters stay unset, and unset numeric proto
     * fields read back as 0.
     */
    private static DIRREGISTRY$StorageDeviceState$DeviceHealthMetricSample toMetricSampleState(
            DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample deviceHealthMetricSample) {
        DIRREGISTRY$StorageDeviceState$DeviceHealthMetricSample$Builder metricSample =
                DIRREGISTRY$StorageDeviceState$DeviceHealthMetricSample.newBuilder();
        if (deviceHealthMetricSample.getIoErrorCount() > 0) {
            metricSample.setIoErrorCount(deviceHealthMetricSample.getIoErrorCount());
        }
        if (deviceHealthMetricSample.getCorruptedOnDiskDataCount() > 0) {
            metricSample.setCorruptedOnDiskDataCount(deviceHealthMetricSample.getCorruptedOnDiskDataCount());
        }
        if (deviceHealthMetricSample.getDataStalledThreadCount() > 0) {
            metricSample.setDataStalledThreadCount(deviceHealthMetricSample.getDataStalledThreadCount());
        }
        if (deviceHealthMetricSample.getDbStalledThreadCount() > 0) {
            metricSample.setDbStalledThreadCount(deviceHealthMetricSample.getDbStalledThreadCount());
        }
        return metricSample.build();
    }

    /**
     * Delegates to fetchDeviceInfos, so an unknown id throws ENTITY_NOT_FOUND even though this
     * signature declares no exception.
     */
    @Override
    public Collection<DIRREGISTRY$DeviceState> getDeviceStates(Collection<Long> deviceIds) {
        return fetchDeviceInfos(deviceIds);
    }
}

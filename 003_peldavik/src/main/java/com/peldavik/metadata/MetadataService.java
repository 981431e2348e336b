/*
 * Boots and runs one metadata server process: main loads and validates the configuration, installs
 * constant overrides, builds a MetadataService, calls start and then registers shutdown as a JVM
 * hook. The constructor wires the TCP and RDMA servers to one shared request dispatcher and
 * admission controller, and creates the registry-backed subscription caches, volume management,
 * placement, accounting and maintenance components. It then registers the request handlers with
 * their worker stages and starts the HTTP status server. start brings the subscriptions up, waits
 * for each first snapshot, registers the service and opens the RPC server before the device
 * manager runs. Local devices live in one concurrent map that addDevice, removeDevice,
 * onDeviceStatusChange and shutdownDevices keep in step with replication and the status pages.
 */
package com.peldavik.metadata;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.access.CertificateSubjectCache;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.replication.DbReplicationService;
import com.peldavik.maintenance.MaintenanceTaskFactory;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.rdma.RdmaRpcServer;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.dispatch.RpcServiceDispatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds every long-lived component of the process as a field so that start and shutdown can reach
 * them; most are final and set once by the constructor, and the few non-final ones are set by
 * createStatusServer, which the constructor calls.
 */
public class MetadataService {

    /**
     * Set once in the constructor to the frontend stage's worker count (serverWorkerThreads), so
     * the gauge shows the configured size and not a live thread count.
     */
    private static final com.peldavik.instrumentation.metrics.Gauge workerCountMetric =
            new com.peldavik.instrumentation.metrics.Gauge("/rpc/server/main_rpc_worker_count",
                    Metrics$MetricDescription$Unit.NO_UNIT, "Total number of worker threads");

    /**
     * The byte count is built as an int product of 1024*1024*1024 (2^30, which still fits in an
     * int) and only then multiplied by the long 150L, so it is computed in long arithmetic:
     * 1073741824 * 150 = 161061273600 bytes, i.e. 150 GiB.
     */
    public static final LongConstant minFreeCapacityNvme = new LongConstant(
            "minFreeCapacityNvme", (1024 * 1024 * 1024 * 150L));

    /**
     * Same arithmetic as the NVMe value: 2^30 * 100L = 107374182400 bytes (100 GiB); passed as the
     * SSD argument of withMinFreeCapacity in the constructor.
     */
    public static final LongConstant minFreeCapacitySsd = new LongConstant(
            "minFreeCapacitySsd", (1024 * 1024 * 1024 * 100L));

    /**
     * General floor of 2^30 * 50L = 53687091200 bytes (50 GiB), passed first to
     * withMinFreeCapacity, ahead of the SSD and NVMe values.
     */
    public static final LongConstant minFreeCapacity = new LongConstant(
            "minFreeCapacity", (1024 * 1024 * 1024 * 50L));

    /**
     * Read as milliseconds and narrowed to int when handed to DeviceManagerData, so the default
     * reaches it as 11000.
     */
    private static final TimeConstant deviceCheckInterval = new TimeConstant(
            "metadata.deviceCheckInterval", 11, TimeUnit.SECONDS);

    private static final IntegerConstant metricsWorkers =
            new IntegerConstant("metadata.metrics.workers", 1);

    /**
     * Sizes the "M-dbrep" dispatcher stage that feeds dbReplicationHandler: three workers in front
     * of a queue of up to 30000 entries, created without fair queuing.
     */
    private static final IntegerConstant dbReplicationWorkers = new IntegerConstant(
            "metadata.db.replicationWorkers", 3);
    private static final IntegerConstant dbReplicationQueueLength = new IntegerConstant(
            "metadata.db.replicationQueueLength", 30000);

    private static final IntegerConstant volumeManagerThreads =
            new IntegerConstant("metadata.volumeManagerThreads", 20);

    /**
     * Queue length of the shared "fe" frontend stage; it is larger than the admission-control
     * limit below (35000 against 30000), and both are passed to separate components in the
     * constructor.
     */
    private static final IntegerConstant dbFrontendQueueLength = new IntegerConstant(
            "metadata.db.frontendQueueLength", 35000);
    private static final IntegerConstant dbFrontendAdmissionControlLimit = new IntegerConstant(
            "metadata.db.frontendAdmissionControlLimit", 30000);

    /**
     * Worker count of the "fe" stage that serves both MetadataLowLevelService and
     * MetadataHighLevelService; the same value is published through workerCountMetric.
     */
    private static final IntegerConstant serverWorkerThreads =
            new IntegerConstant("metadata.server.workerThreads", 128);

    private static final IntegerConstant serverOtherThreads = new IntegerConstant(
            "metadata.server.otherThreads", 10);

    private static final IntegerConstant serverRpcQueueLimitPerPriority =
            new IntegerConstant("metadata.server.rpcQueueLimitPerPriority", 15000);

    private static final IntegerConstant rpcClientQueueLimitPerConnection =
            new IntegerConstant("metadata.rpcClient.queueLimitPerConnection", 2000);

    /**
     * The default is capped by the core count: on a 2-core host it is min(4, 2) = 2, on a 16-core
     * host min(4, 16) = 4. It is computed once, when the class is initialised.
     */
    private static final IntegerConstant rpcClientThreadCount =
            new IntegerConstant("metadata.rpcClientThreadCount",
                    Math.min(4, CpuPinning.getAvailableCoreCount()));

    /**
     * Together with the queue length below, this sizes the "query" stage for MetadataQueryService:
     * one runner thread and a queue of only two waiting requests.
     */
    private static final IntegerConstant serverQueryRunnerThreads =
            new IntegerConstant("metadata.server.queryRunnerThreads", 1);

    private static final IntegerConstant serverQueryRunnerQueueLength =
            new IntegerConstant("metadata.server.queryRunnerQueueLength", 2);

    private static final BooleanConstant enableFairQueue =
            new BooleanConstant("metadata.enableFairQueue", true);

    /**
     * Default is a quarter of the cores, at least 1 and at most 5: 2 cores gives 2/4 = 0, raised
     * to 1; 8 cores gives 2; 32 cores gives 8, capped to 5. The same value sizes both the fixed
     * pool and the PrioritizedExecutor wrapped around it.
     */
    private static final IntegerConstant maintenanceLongRunningThreads = new IntegerConstant(
            "metadata.maintenance.numThreadsForLongRunningRunnables",
            Math.min(5, Math.max(1, CpuPinning.getAvailableCoreCount() / 4)));

    /**
     * Starting and upper bounds of the AdaptiveLimit on the local "M" maintenance request
     * scheduler: it begins at 1 concurrent request and can grow to at most 16.
     */
    private static final IntegerConstant localInitialRequestLimit =
            new IntegerConstant("task.local.initialRequestLimit", 1);

    private static final IntegerConstant localMaxRequestLimit =
            new IntegerConstant("task.local.maxRequestLimit", 16);

    /**
     * Fixed, non-adaptive cap of 1000 for the "JNI" request scheduler that the MaintenanceClient
     * uses.
     */
    private static final IntegerConstant jniLocalMaxRequestLimit =
            new IntegerConstant("task.jniLocal.maxRequestLimit", 1000);

    /**
     * Subdirectory created under each device's mount path in addDevice; the MetadataDevice is
     * given this directory, not the mount point itself.
     */
    private static final String metadataDirName = "peldavik-metadata";

    private final RpcServer rpcServer;
    private final RdmaRpcServer rdmaServer;
    private final RpcServiceDispatcher rpcService;
    private final UdpRpcService rpcEndpoint;
    private final com.peldavik.instrumentation.metrics.ServiceMetrics serviceInfo;
    private final com.peldavik.statuspage.StatusServer httpStatusServer;
    private final RegistryClientFactory serviceClients;
    private final com.peldavik.foundation.concurrent.PeriodicScheduler taskExecutor;
    private final com.peldavik.rpc.RpcClient rpcClient;
    private final ChannelFactory channelFactory;
    private final MetadataConfig serviceConfig;
    private final DeviceOptions deviceOptions;
    private final DeviceManagerData deviceManager;
    private final DeviceInspector registryServiceClient;
    private final ScheduledExecutorService sharedExecutor;
    private final com.peldavik.common.devices.DeviceRegistry metadataStore;
    /**
     * Concurrent map from the boxed Long device id to its DeviceHandle. addDevice and removeDevice
     * change it, and onDeviceStatusChange, shutdownDevices, getRunningDeviceIds and
     * getFirstDeviceId read it; being package-private, it is also reachable from the rest of the
     * package.
     */
    final Map devices;
    private final com.peldavik.metadata.asyncreplication.AsyncCopyListener metricsReporter;
    private final com.peldavik.metadata.filestub.FileStubResolverFactory fileStubResolverFactory;
    private final DbReplicationService deviceStatusHub;
    private final com.peldavik.replication.DbReplicationHandler dbReplicationHandler;
    private final TenantRegistry tenantRegistry;
    private final VolumeCache volumeCache;
    private final EventSink eventSink;
    private final com.peldavik.metadata.facade.MetadataFacade metadataFacade;
    private final NotificationSubscription notifier;
    private final com.peldavik.common.config.RemoteConfigSubscriber heartbeatService;
    private final com.peldavik.metadata.attributes.VolumeManager dbManager;
    private final QuotaChecker volumeReplicationService;
    private final QuotaService quotaService;
    private final com.peldavik.metadata.layout.PlacementRecorder placementRecorder;
    private final FileLayoutFactory layoutFactory;
    private final com.peldavik.metadata.layout.LayoutChecker layoutChecker;
    private final com.peldavik.statuspage.MaintenanceStatusPage taskManagerStatus;
    private final com.peldavik.common.capability.SharedSecretSource secretStore;
    private final com.peldavik.instrumentation.ServiceMetricsReporter hostInfoReporter;
    private final com.peldavik.instrumentation.DeviceInfoReporter deviceInfoReporter;
    private final com.peldavik.instrumentation.TimingConstants timingConstants;
    private final com.peldavik.instrumentation.KernelLogMonitor kernelLogMonitor;
    private final MaintenanceTaskFactory serviceHandler;
    private final ExecutorService maintenanceExecutor;
    private final ExecutorService maintenanceThreadPool;
    private final ScheduledExecutorService deviceManagerExecutor;
    private final ScheduledExecutorService secretExecutor;
    private final ScheduledExecutorService subscriptionExecutor;
    private final com.peldavik.metadata.accounting.AccountingPublisher accountingPublisher;
    private final com.peldavik.client.DefaultClientHolder clientFactory;
    private final com.peldavik.client.MaintenanceClient jniClient;
    private final com.peldavik.flease.WatchdogRegistry watchdogRegistry;
    private final com.peldavik.instrumentation.WatchdogMonitor watchdogMonitor;
    private final KafkaChangeStream changeNotifier;
    private final com.peldavik.common.identity.ServiceIdentityClient eventPublisher;
    private final CertificateSubjectCache certificateStore;
    private final FileSystemContext fileSystemContext;
    private final com.peldavik.foundation.concurrent.PeriodicScheduler metricGenerator;
    private final com.peldavik.statuspage.RpcClientTracingPage rpcClientTracingPage;
    private final com.peldavik.metadata.asyncreplication.ReplicaState replicaState;
    private final com.peldavik.metadata.asyncreplication.AsyncReplicationStatusPage asyncReplicationStatusPage;
    private final com.peldavik.statuspage.HealthPage healthPage;
    /**
     * Assigned inside createStatusServer, so start, addDevice and removeDevice may only run after
     * the constructor has called it.
     */
    private com.peldavik.statuspage.IndexModule indexModule;
    com.peldavik.statuspage.FleaseStagesPage fleaseStagesPage;
    /**
     * Also created in createStatusServer; each MetadataDevice built in addDevice receives it, and
     * removeDevice deregisters ids from it.
     */
    private com.peldavik.database.DatabaseRegistry databaseRegistry;
    private com.peldavik.statuspage.DatabasesPage databasesPage;
    private final com.peldavik.common.access.UserConfigurationStream userConfigurationStream;
    /**
     * One call history shared by the TCP server, the RDMA server and the RPC server status page,
     * so calls from both transports show up together.
     */
    private com.peldavik.foundation.pbrpc.history.CallHistory callHistory;

    /**
     * Starts the metadata service from the metadata.cfg settings file (searched in the working
     * directory, ~/.peldavik and /etc/peldavik) and stops it on JVM shutdown.
     */
    public static void main(String[] args) {
        // Kept outside the try so the catch block can read the configured ports; it stays null if
        // the failure happens before MetadataConfig is built.
        MetadataConfig config = null;
        Thread.currentThread().setName("metadata");
        try {
            // Command-line arguments are parsed only for their side effects; nothing returned here
            // is kept.
            new com.peldavik.common.cli.ArgumentParser().parse(args);
            com.peldavik.common.ServiceConfigurator configurator = new com.peldavik.common.ServiceConfigurator("metadata");
            com.peldavik.common.config.ServiceProperties properties = configurator.load();
            configurator.start(properties, "metadata");
            com.peldavik.common.ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE);
            config = new MetadataConfig(properties);
            // A config that fails checkConfig halts the process with exit status 1 before any
            // component, socket or thread is created.
            if (!config.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, MetadataService.class, "Invalid or incomplete configuration");
                com.peldavik.foundation.FatalHandler.haltWith(1);
            }
            // Installs the per-service constant overrides before the constructor runs, so every
            // IntegerConstant, LongConstant, BooleanConstant and TimeConstant read with get()
            // during construction already sees them.
            com.peldavik.constants.GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
            com.peldavik.foundation.TimeSync.startSystemClock();
            // Volume databases are replicated by the service's own log only; one service on this
            // machine has no other replica to ship to.
            DeviceOptions deviceOptions = new DeviceOptions(false);
            // Any exception from construction or start lands in the catch below; the shutdown hook
            // is registered only once start has returned normally.
            final MetadataService service = new MetadataService(config, deviceOptions);
            service.start();
            Runtime.getRuntime().addShutdownHook(new Thread(service::shutdown, "M-shutdown"));
        } catch (Throwable e) {
            // A BindException with a loaded config is reported with both configured ports and
            // halts with status 1; every other failure, including a bind error before the config
            // exists, goes to ErrorReporter.handleFatal.
            if (e instanceof java.net.BindException && config != null) {
                Logging.logMessage(Logging.LEVEL_ERROR, MetadataService.class,
                        "Could not bind socket to local port %d (rpc.port) or port %d (http.port): %s",
                        config.getRpcPort(), config.getHttpPort(), e);
                com.peldavik.foundation.FatalHandler.haltWith(1);
            } else {
                com.peldavik.foundation.ErrorReporter.handleFatal(e);
            }
        }
    }

    public MetadataService(MetadataConfig serviceConfig, DeviceOptions deviceOptions) throws Exception {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Metadata service version: %s %s%s", "3.25 (4fbbd59204)", "20250220", "");

        // Reserve the low-latency CPU pool
        com.peldavik.foundation.CpuPoolManager.initialize();
        // Sets up the CPU pool manager and registers the "lowlatency" pool before any executor or
        // RPC thread of this service exists.
        com.peldavik.foundation.CpuPoolManager.getInstance().registerPool("lowlatency", 1, 1, 0.1);

        this.serviceConfig = serviceConfig;
        this.deviceOptions = deviceOptions;

        final String uuid = serviceConfig.getUUID().toString();

        // Guava's newConcurrentMap, so device add, remove and status callbacks can touch it from
        // different threads without external locking.
        this.devices = Maps.newConcurrentMap();

        // Initialize registry endpoints
        com.peldavik.common.config.RegistryTargets.validate(serviceConfig);
        // Validated first, then resolved against the local host name; the resulting array is used
        // for the RPC client, the DefaultClientHolder, the file stub resolver and the startup log.
        final String[] registryServices = com.peldavik.common.config.RegistryTargets.resolve(
            serviceConfig.getHostName(),
            serviceConfig.getRegistryServices()
        );

        // May be null; the code copes with that at two places: service networks are then taken
        // only from the local config, and the client holder falls back to the default
        // RemoteServiceConfiguration instance.
        final REMOTECONFIGURATION$RemoteServiceConfiguration remoteServiceConfig =
                com.peldavik.common.ConfigHelper.fetchRemoteConfiguration(serviceConfig,
                        DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE);

        // The UDP endpoint is built first because its event loop is handed to the RPC client
        // builder as availability tracker and later shown on the network status page.
        this.rpcEndpoint = new UdpRpcService(serviceConfig.getRpcPort(), serviceConfig.getRpcAddresses(), "M");
        this.rpcClientTracingPage = new com.peldavik.statuspage.RpcClientTracingPage(Logging.isDebug());
        BufferPool.initializeBridge(serviceConfig.getRdmaConfig());
        // RDMA runtime initialisation happens only when configured; its status message is logged
        // at one of two levels depending on whether the runtime reached INITIALIZED.
        if (serviceConfig.getRdmaEnabled()) {
            com.peldavik.rdma.RdmaRuntime.initialize();
            Logging.logMessage(
                    com.peldavik.rdma.RdmaRuntime.getState() == com.peldavik.rdma.RdmaState.INITIALIZED ? 6 : 4,
                    this, "%s", com.peldavik.rdma.RdmaRuntime.getStatusMessage());
        }

        // A single RPC client; its channel factory is what every registry, storage and copy-worker
        // client created further down is built on.
        rpcClient = new com.peldavik.rpc.RpcClientBuilder()
                .setAvailabilityTracker(rpcEndpoint.getEventLoop())
                .setRegistryTargets(registryServices, serviceConfig.getHostName())
                .setSslOptions(serviceConfig.createSslOptions())
                .setTracer(rpcClientTracingPage)
                .setThreadCount(rpcClientThreadCount.get())
                .setQueueLimitPerConnection(rpcClientQueueLimitPerConnection.get())
                .withName("M-Rcl")
                .build();
        channelFactory = rpcClient.getChannelFactory();

        // One single-threaded scheduler is handed to the certificate cache, tenant registry,
        // volume cache, event sink, notification subscription, user configuration stream, quota
        // checker and remote config subscriber, so whatever they schedule on it runs one task at a
        // time.
        subscriptionExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(com.peldavik.foundation.ErrorReporter.getUncaughtExceptionHandler())
                .setNameFormat("M-subs-%d").build());

        serviceClients = new RegistryClientFactory(channelFactory);
        DIRVOLUMESServiceClient volumesClient = serviceClients.getVolumesClient();
        CERTIFICATEServiceClient certificateClient = serviceClients.getCertificateClient();
        certificateStore = new CertificateSubjectCache(uuid, subscriptionExecutor, certificateClient);
        // Retry behaviour is chosen per registry client: tenants, quotas and the device registry
        // try ONCE_PER_TARGET, key store, volumes, events, notifications, user config and
        // configuration retry INFINITELY, and the device inspector uses INTERACTIVE.
        TENANTServiceClient tenantClient = serviceClients.getTenantClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        KEYSTOREServiceClient keyStoreClient = serviceClients.getKeyStoreClient(RetryOptions$RetryBehavior.INFINITELY);
        EncryptionKeyStore keyStore = new EncryptionKeyStore(keyStoreClient);
        tenantRegistry = new TenantRegistry(uuid, subscriptionExecutor, tenantClient);
        volumeCache = new VolumeCache(uuid, subscriptionExecutor,
                serviceClients.getVolumeClient(RetryOptions$RetryBehavior.INFINITELY));
        eventSink = new EventSink(uuid, subscriptionExecutor,
                serviceClients.getEventClient(RetryOptions$RetryBehavior.INFINITELY));
        notifier = new NotificationSubscription(uuid, subscriptionExecutor,
                serviceClients.getNotificationClient(RetryOptions$RetryBehavior.INFINITELY));
        userConfigurationStream = new com.peldavik.common.access.UserConfigurationStream(
                serviceConfig.getUUID().toString(), subscriptionExecutor,
                serviceClients.getUserConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));

        com.peldavik.common.access.ServiceNetworkFilter serviceNetworks =
                new com.peldavik.common.access.ServiceNetworkFilter(serviceConfig.getServiceNetworks(),
                        serviceConfig.isUsingSSL());
        // Networks from the remote configuration, when there is one, replace those read from the
        // local config; later updates reach the filter through heartbeatService, which has it as a
        // listener.
        if (remoteServiceConfig != null) {
            serviceNetworks.setServiceNetworks(remoteServiceConfig.getServiceNetworkList());
        }
        RpcAccessControl accessControl = new RpcAccessControl();
        accessControl.setUserConfigurationStream(userConfigurationStream);

        // The UDP endpoint and the RPC client are started here, inside the constructor, because
        // the clients created from here on may be used before start() is called.
        rpcEndpoint.start();
        rpcClient.start();

        Object unused = null;
        com.peldavik.common.devices.DeviceScanner deviceScanner;
        // A configured test device directory replaces the scan of /proc/mounts entirely; only one
        // of the two scanners is ever created.
        if (serviceConfig.getTestDeviceDir() != null) {
            deviceScanner = new com.peldavik.common.devices.TestDeviceScanner(
                    new File(serviceConfig.getTestDeviceDir()));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Looking for test devices in %s", serviceConfig.getTestDeviceDir());
        } else {
            deviceScanner = new com.peldavik.common.devices.MountsDeviceScanner(new File("/proc/mounts"));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Monitoring devices via %s", "/proc/mounts");
        }

        // Single-threaded scheduler shared by the device state stream and DeviceManagerData, so
        // device registration and periodic device checks run on one thread.
        deviceManagerExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(com.peldavik.foundation.ErrorReporter.getUncaughtExceptionHandler())
                .setNameFormat("M-devmgr-%d").build());
        DIRREGISTRYServiceClient registryClient = serviceClients.getRegistryClient();
        com.peldavik.common.devices.DeviceStateStream deviceRegistrar = new com.peldavik.common.devices.DeviceStateStream(
                serviceConfig.getUUID().toString(), registryClient, deviceManagerExecutor);
        deviceManager = new DeviceManagerData(deviceRegistrar, deviceScanner, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE,
                registryClient, (int) deviceCheckInterval.getInMs(), deviceManagerExecutor);
        // The listener receives this service, which lets it call back into the package-private
        // device methods below once the device manager reports changes.
        deviceManager.addListener(new MetadataDeviceListener(this));
        sharedExecutor = DeviceInspector.createExecutor("M");
        registryServiceClient = new DeviceInspector(deviceRegistrar, serviceConfig.getHostName(), registryClient,
                serviceClients.getDeviceClient(RetryOptions$RetryBehavior.INTERACTIVE), sharedExecutor);

        if (Logging.isInfo()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Registry service targets: %s", Arrays.toString(registryServices));
            Logging.logMessage(Logging.LEVEL_INFO, this, "SSL enabled: %b", serviceConfig.isUsingSSL());
            if (serviceConfig.getRpcAddresses() != null) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Outgoing server connections will be bound to '%s'.",
                        Joiner.on(",").join(serviceConfig.getRpcAddresses()));
            }
        }

        // The shared dispatcher: both the TCP and RDMA servers deliver into it, and every service
        // below is registered on it, either with a dedicated stage or without one.
        rpcService = new RpcServiceDispatcher("M", new MetadataRequestFactory(), null, serviceNetworks,
                serverOtherThreads.get(), serverRpcQueueLimitPerPriority.get());
        // One admission controller, with a limit of 30000 by default, is given to both the TCP and
        // the RDMA server, so requests from both transports count against the same limit.
        com.peldavik.rpc.admission.AdmissionController admissionController =
                new com.peldavik.rpc.admission.AdmissionController(new MetadataRequestClassifier(),
                        new com.peldavik.rpc.admission.AdmissionLimit(dbFrontendAdmissionControlLimit.get(),
                                com.peldavik.rpc.admission.AdmissionController.defaultPolicy()));
        callHistory = new com.peldavik.foundation.pbrpc.history.CallHistory();
        rpcServer = new RpcServer(serviceConfig.getRpcPort(), serviceConfig.getRpcAddresses(), rpcService,
                serviceConfig.createSslOptions(), admissionController, callHistory, "M");
        rdmaServer = new RdmaRpcServer(rpcService, admissionController, callHistory,
                FeatureConstants.FEATURE_RDMA.isEnabled());
        // Starts watching the registry for configuration changes, seeded with the same local
        // overrides already installed in main.
        com.peldavik.foundation.RemoteConfigurationWatcher.start(
                new com.peldavik.registry.client.RegistryConfigurationSource(serviceClients.getConfigurationClient()),
                serviceConfig.getConstantOverrides());

        // A pool of 20 threads by default, shared by the volume manager, kernel log monitor, host
        // and device info reporters and timing constants; all of them must stop before
        // taskExecutor.shutdown in shutdown.
        taskExecutor = com.peldavik.foundation.concurrent.PeriodicScheduler.create("M", volumeManagerThreads.get());
        deviceStatusHub = new DbReplicationService(serviceConfig.getUUID().toString());
        dbReplicationHandler = new com.peldavik.replication.DbReplicationHandler(serviceNetworks,
                rpcService.createStage("M-dbrep", dbReplicationWorkers.get(), dbReplicationQueueLength.get(), false));

        // Defaults are applied first and then the three minimum free capacities, in the order
        // general, SSD, NVMe (50, 100 and 150 GiB by default).
        com.peldavik.common.capacity.policy.CapacityPolicy capacityPolicy =
                new com.peldavik.common.capacity.policy.CapacityPolicy().withDefaults()
                        .withMinFreeCapacity(minFreeCapacity.get(), minFreeCapacitySsd.get(), minFreeCapacityNvme.get());
        metadataStore = new com.peldavik.metadata.devices.MetadataDeviceRegistry(serviceConfig.getUUID().toString(),
                serviceClients.getDeviceRegistryClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET), capacityPolicy);

        secretExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(com.peldavik.foundation.ErrorReporter.getUncaughtExceptionHandler())
                .setNameFormat("M-shrsec-%d").build());
        secretStore = new com.peldavik.common.capability.SharedSecretStore(serviceClients.getSecretClient(),
                secretExecutor);
        // The timeout is converted from seconds to milliseconds in long arithmetic, e.g. 600 s
        // becomes 600000 ms, so large values cannot overflow an int.
        com.peldavik.common.capability.CapabilityIssuer capabilityVerifier =
                new com.peldavik.common.capability.CapabilityIssuer(secretStore,
                        serviceConfig.getCapabilityTimeoutSeconds() * 1000L);

        // The client configuration comes from the remote service configuration when present,
        // otherwise from the default instance, so the holder always gets a non-null config;
        // initialize must precede the clientFor calls below.
        clientFactory = new com.peldavik.client.DefaultClientHolder(getServiceConfig().getUUID().toString(),
                DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE, registryServices, rpcClient.getOptions(),
                com.peldavik.common.ClientDefaults.get(), (remoteServiceConfig != null ? remoteServiceConfig
                        : REMOTECONFIGURATION$RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());
        clientFactory.initialize();

        replicaState = new com.peldavik.metadata.asyncreplication.ReplicaState();
        asyncReplicationStatusPage = new com.peldavik.metadata.asyncreplication.AsyncReplicationStatusPage();
        com.peldavik.metadata.asyncreplication.CopyWorkerClientFactory targetResolver =
                new com.peldavik.metadata.asyncreplication.CopyWorkerClientFactory(channelFactory);
        metricsReporter = new com.peldavik.metadata.asyncreplication.AsyncCopyListener(
                clientFactory.clientFor(RetryOptions$RetryBehavior.INTERACTIVE));
        fileStubResolverFactory = new com.peldavik.metadata.filestub.FileStubResolverFactory(registryServices,
                metadataStore, serviceClients, volumeCache, rpcClient, replicaState,
                targetResolver);
        com.peldavik.metadata.accounting.AccountingTracker accountingCollector =
                new com.peldavik.metadata.accounting.AccountingTracker();
        com.peldavik.metadata.operations.OperationAuthorizer operationAuthorizer =
                new com.peldavik.metadata.operations.OperationAuthorizer(capabilityVerifier, metadataStore);
        // The facade and VolumeOperations each need the other: the facade is built without it,
        // VolumeOperations receives the facade, and setVolumeOperations closes the loop. Do not
        // use the facade for volume work before that setter has run.
        metadataFacade = new com.peldavik.metadata.facade.MetadataFacade(eventSink, tenantRegistry, volumeCache,
                notifier);
        com.peldavik.metadata.volumes.VolumeOperations volumeOperations =
                new com.peldavik.metadata.volumes.VolumeOperations(volumeCache, metadataFacade, rpcClient,
                        new com.peldavik.metadata.asyncreplication.PreprocessingStateChecker(volumeCache),
                        metricsReporter, fileStubResolverFactory, accountingCollector, operationAuthorizer,
                        new VolumeResolver(volumesClient));
        metadataFacade.setVolumeOperations(volumeOperations);
        // The VolumeManager depends on VolumeOperations, and three earlier objects get it only
        // afterwards through setters or init; those calls must stay after this construction.
        dbManager = new com.peldavik.metadata.attributes.VolumeManager(volumeOperations, taskExecutor, volumeCache,
                new com.peldavik.common.clients.ClientFactory(channelFactory));
        accountingCollector.setVolume(dbManager);
        asyncReplicationStatusPage.setStreamRegistry(dbManager);
        fileStubResolverFactory.init(dbManager);

        placementRecorder = new com.peldavik.metadata.layout.PlacementRecorder();
        healthPage = new com.peldavik.statuspage.HealthPage();
        layoutFactory = new FileLayoutFactory();
        layoutChecker = new com.peldavik.metadata.layout.LayoutChecker(layoutFactory);
        com.peldavik.metadata.layout.FilePlacementEngine placementStatistics =
                new com.peldavik.metadata.layout.FilePlacementEngine(metadataStore, placementRecorder);
        // A separate scheduler, apart from taskExecutor, on which the placement engine schedules
        // its retries; it is shut down on its own in shutdown.
        metricGenerator = com.peldavik.foundation.concurrent.PeriodicScheduler.create("metricGenerator");
        placementStatistics.scheduleRetry(dbManager, metricGenerator, layoutFactory);

        com.peldavik.metadata.access.AccessChecker accessChecker =
                new com.peldavik.metadata.access.AccessChecker(tenantRegistry, certificateStore,
                        userConfigurationStream);
        QUOTAServiceClient quotaClient = serviceClients.getQuotaClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        volumeReplicationService = new QuotaChecker(serviceConfig.getUUID().toString(), subscriptionExecutor,
                quotaClient);
        quotaService = new QuotaService(quotaClient);
        heartbeatService = new com.peldavik.common.config.RemoteConfigSubscriber(uuid, subscriptionExecutor,
                serviceClients.newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));
        // The stream name combines a fixed prefix with this service's UUID, and it is keyed to the
        // cluster UUID; it and the service-network filter both receive remote configuration
        // changes through heartbeatService.
        changeNotifier = new KafkaChangeStream("peldavik-kafka-" + serviceConfig.getUUID(),
                com.peldavik.common.ConfigHelper.getClusterUuid());
        heartbeatService.addListener(changeNotifier);
        heartbeatService.addListener(serviceNetworks);

        workerCountMetric.setValue(serverWorkerThreads.get());
        // Created with fair queuing enabled by default; the low-level and high-level metadata
        // services registered below share this stage and its queue.
        com.peldavik.rpc.dispatch.WorkerStage frontendStage = rpcService.createStage("fe",
                serverWorkerThreads.get(), dbFrontendQueueLength.get(), enableFairQueue.get());
        fileSystemContext = new FileSystemContext(dbManager, capabilityVerifier, metadataStore, layoutFactory,
                placementStatistics);
        com.peldavik.metadata.accounting.UsageCollector accountingAggregator =
                new com.peldavik.metadata.accounting.UsageCollector(dbManager);
        // The publisher gets its own single-threaded scheduler, named M-Acc; VolumeOperations and
        // the volume cache are then linked to it so accounting sees volume changes.
        accountingPublisher = new com.peldavik.metadata.accounting.AccountingPublisher(accountingAggregator,
                accountingCollector,
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(com.peldavik.foundation.ErrorReporter.getUncaughtExceptionHandler())
                        .setNameFormat("M-Acc-%d").build()));
        volumeOperations.setAccountingPublisher(accountingPublisher);
        volumeCache.addListener(accountingPublisher);
        rpcService.registerService(new ManagementRequestHandler(fileSystemContext, dbManager, layoutFactory,
                placementStatistics, volumeCache, accountingAggregator, accountingPublisher, accessControl,
                changeNotifier));

        serviceInfo = new com.peldavik.instrumentation.metrics.ServiceMetrics(
                "service-uuid=" + getServiceConfig().getUUID().toString(),
                "hostname=" + getServiceConfig().getHostName());
        rpcService.registerService(serviceInfo, metricsWorkers.get());

        // Two maintenance executors: a single thread for ordinary tasks and a fixed pool, sized by
        // maintenanceLongRunningThreads, for long-running ones; both are wrapped in
        // PrioritizedExecutor with the same priority argument and combined into one TaskExecutor.
        maintenanceExecutor = new com.peldavik.foundation.concurrent.PrioritizedExecutor(
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                        .setNameFormat("M-mtnce-exec-%d")
                        .setUncaughtExceptionHandler(com.peldavik.foundation.ErrorReporter.getUncaughtExceptionHandler())
                        .build()),
                -3);
        maintenanceThreadPool = new com.peldavik.foundation.concurrent.PrioritizedExecutor(
                Executors.newFixedThreadPool(maintenanceLongRunningThreads.get(), new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(com.peldavik.foundation.ErrorReporter.getUncaughtExceptionHandler())
                        .build()),
                -3, maintenanceLongRunningThreads.get());
        com.peldavik.maintenance.TaskExecutor maintenanceExecutors =
                new com.peldavik.maintenance.TaskExecutor(maintenanceExecutor, maintenanceThreadPool);

        // The thread count comes from the client defaults for a metadata service; the fixed pool
        // and its PrioritizedExecutor wrapper are given that same count.
        int jniThreadCount = com.peldavik.client.MaintenanceClient.computeThreadCount(
                com.peldavik.common.ClientDefaults.get(), DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE);
        com.peldavik.foundation.concurrent.PrioritizedExecutor jniExecutor =
                new com.peldavik.foundation.concurrent.PrioritizedExecutor(
                        Executors.newFixedThreadPool(jniThreadCount), -3, jniThreadCount);
        // The retry behaviour is read from a string setting and converted with valueOf, so a value
        // that names no RetryBehavior constant throws IllegalArgumentException and fails
        // construction.
        com.peldavik.client.JniClient jniMetadataClient = clientFactory.clientFor(
                RetryOptions$RetryBehavior.valueOf(com.peldavik.client.MaintenanceClient.retryBehaviorSetting.get()));
        com.peldavik.task.throttle.LocalRequestScheduler jniTaskQueue = new com.peldavik.task.throttle.LocalRequestScheduler(
                "JNI", new com.peldavik.task.throttle.FixedLimit(jniLocalMaxRequestLimit.get()),
                maintenanceExecutors);
        jniClient = new com.peldavik.client.MaintenanceClient("JNI Client", jniMetadataClient, maintenanceExecutors,
                jniTaskQueue, jniExecutor,
                new com.peldavik.metadata.fileops.CapabilityRenewer(metadataStore, capabilityVerifier, dbManager,
                        volumeReplicationService));
        com.peldavik.task.throttle.LocalRequestScheduler localTaskQueue = new com.peldavik.task.throttle.LocalRequestScheduler(
                "M", new com.peldavik.task.throttle.AdaptiveLimit(localInitialRequestLimit.get(),
                        localMaxRequestLimit.get()),
                maintenanceExecutors);
        com.peldavik.task.throttle.RegistryRequestLimiter taskHistory = new com.peldavik.task.throttle.RegistryRequestLimiter();
        com.peldavik.task.throttle.VolumeRequestLimiter taskMetrics = new com.peldavik.task.throttle.VolumeRequestLimiter();
        taskManagerStatus = new com.peldavik.statuspage.MaintenanceStatusPage(jniClient, localTaskQueue, jniTaskQueue,
                taskHistory, taskMetrics);
        com.peldavik.common.clients.StorageClientFactory storageClientFactory =
                new com.peldavik.common.clients.StorageClientFactory(channelFactory);
        // The task factory must exist before the request services below, since each of them
        // receives its task registry.
        serviceHandler = new MaintenanceTaskFactory(getServiceConfig().getUUID().toString(), dbManager, deviceManager,
                fileSystemContext, metadataStore, metadataFacade, maintenanceExecutors, jniExecutor, jniClient,
                localTaskQueue, channelFactory, rpcClient, clientFactory, layoutChecker, replicaState,
                new com.peldavik.common.clients.StorageClientFactory(channelFactory), capabilityVerifier, taskHistory,
                storageClientFactory, taskMetrics, getServiceConfig().getHostName(), accountingPublisher);

        // FileOpener needs the low-level service and the file system context needs FileOpener, so
        // the dispatcher is attached through a setter once both objects exist.
        MetadataLowLevelService requestService = new MetadataLowLevelService(accessChecker, dbManager, metadataStore,
                capabilityVerifier, layoutFactory, placementStatistics, serviceConfig.isNoatime(),
                volumeReplicationService, quotaService, changeNotifier, keyStore, serviceHandler.getTaskRegistry());
        fileSystemContext.setOperationDispatcher(new com.peldavik.metadata.fileops.FileOpener(requestService));
        rpcService.registerService(requestService, frontendStage);
        rpcService.registerService(new MetadataHighLevelService(serviceConfig, dbManager, accessChecker, capabilityVerifier,
                metadataStore, layoutFactory, placementStatistics, secretStore, volumeReplicationService, quotaService,
                changeNotifier, keyStore, serviceHandler.getTaskRegistry()), frontendStage);
        // ExtendedMetadataService, the maintenance, health and ping services are registered
        // without an explicit stage, unlike the two frontend services and the query service.
        rpcService.registerService(new ExtendedMetadataService(accessChecker, dbManager, metadataStore, capabilityVerifier,
                layoutFactory, placementStatistics, volumeReplicationService, changeNotifier, keyStore,
                serviceHandler.getTaskRegistry()));
        com.peldavik.maintenance.TaskManager taskService =
                new com.peldavik.maintenance.TaskManager(taskManagerStatus, serviceHandler);
        rpcService.registerService(new com.peldavik.maintenance.MaintenanceServiceImpl(taskService));
        rpcService.registerService(new MetadataHealthService(dbManager, accessControl));
        // The replication hub is reachable two ways: through the dispatcher together with
        // dbReplicationHandler, and directly as a handler on the UDP endpoint.
        rpcService.registerReplicationService(deviceStatusHub, dbReplicationHandler);
        rpcEndpoint.registerHandler(101000, 1, deviceStatusHub);
        rpcService.registerService(new com.peldavik.common.networktest.PingService(getServiceConfig().getUUID().toString()));
        eventPublisher = new com.peldavik.common.identity.ServiceIdentityClient(channelFactory,
                getServiceConfig().getUUID().toString());
        rpcService.registerService(new com.peldavik.metadata.query.MetadataQueryService(dbManager, accessControl,
                serviceConfig.getUUID()), rpcService.createStage("query", serverQueryRunnerThreads.get(),
                serverQueryRunnerQueueLength.get(), false));

        kernelLogMonitor = new com.peldavik.instrumentation.KernelLogMonitor(taskExecutor);
        // createStatusServer reads many fields set above (rpcServer, rdmaServer,
        // accountingPublisher, kernelLogMonitor, serviceInfo and others) and assigns indexModule
        // and databaseRegistry, so it has to run after them and before any device is added.
        httpStatusServer = createStatusServer();
        httpStatusServer.addPage(new com.peldavik.statuspage.DevicesPage(registryServiceClient, deviceManager));
        httpStatusServer.addPage(new com.peldavik.statuspage.LogLevelPage());
        com.peldavik.client.ClientLibrary.initialize();
        hostInfoReporter = new com.peldavik.instrumentation.ServiceMetricsReporter(getServiceConfig().getHostName(),
                getServiceConfig().getUUID().toString(), taskExecutor);
        deviceInfoReporter = new com.peldavik.instrumentation.DeviceInfoReporter(
                getServiceConfig().getUUID().toString(), deviceScanner, taskExecutor);
        timingConstants = new com.peldavik.instrumentation.TimingConstants(taskExecutor);
        watchdogRegistry = new com.peldavik.flease.WatchdogRegistry();
        watchdogMonitor = new com.peldavik.instrumentation.WatchdogMonitor(watchdogRegistry);
        // The HTTP status server is started at the end of construction, before start(); the health
        // page is marked ready only at the end of start.
        httpStatusServer.start();
    }

    /**
     * Order matters: caches are started together and then awaited one by one, so their first loads
     * overlap and all data is present before the dispatcher and RPC server accept calls. An
     * exception at any step propagates to main, and the health page is then never marked ready.
     */
    public void start() throws Exception {
        watchdogMonitor.start();
        dbReplicationHandler.start();
        metadataStore.start();
        tenantRegistry.start();
        volumeCache.start();
        eventSink.start();
        notifier.start();
        volumeReplicationService.start();
        heartbeatService.start();
        userConfigurationStream.start();
        eventPublisher.start();
        certificateStore.start();
        // Each await blocks until that source has delivered its first update; eventPublisher and
        // watchdogMonitor are started but not awaited.
        metadataStore.awaitInitialUpdate();
        tenantRegistry.awaitInitialUpdate();
        volumeCache.awaitInitialUpdate();
        eventSink.awaitInitialUpdate();
        notifier.awaitInitialUpdate();
        volumeReplicationService.awaitInitialUpdate();
        heartbeatService.awaitInitialUpdate();
        userConfigurationStream.awaitInitialUpdate();
        certificateStore.awaitInitialUpdate();
        rpcService.start();
        // The registration carries the status server's token; it happens after the dispatcher
        // starts but before the RPC server listens.
        com.peldavik.registry.client.ServiceRegistrar.register(serviceClients.getRegistryClient(), serviceConfig,
                true, httpStatusServer.getToken());
        rpcServer.start();
        // The RPC server must be fully up before the RDMA server and before the device manager
        // begins, since devices register their own handlers with the shared dispatcher.
        rpcServer.awaitStartup();
        rdmaServer.start();
        registryServiceClient.setRegistryFsUuid(serviceConfig.getRegistryFsUuid());
        registryServiceClient.setTestDeviceDir(serviceConfig.getTestDeviceDir());
        deviceManager.start();
        registryServiceClient.start();
        hostInfoReporter.start();
        deviceInfoReporter.start();
        timingConstants.start();
        kernelLogMonitor.start();
        dbManager.startPeriodicTasks();
        indexModule.start();
        changeNotifier.start();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, METADATA service is now ready.");
        healthPage.markReady();
    }

    /**
     * Devices are shut down first and the RPC server is stopped and awaited before the device
     * registry stops. An exception from any step skips every later step and is logged, while the
     * finally block still stops logging.
     */
    public void shutdown() {
        try {
            shutdownDevices();
            dbReplicationHandler.shutdown();
            indexModule.shutdown();
            watchdogMonitor.interrupt();
            jniClient.close();
            maintenanceExecutor.shutdown();
            maintenanceThreadPool.shutdown();
            metricsReporter.shutdown();
            hostInfoReporter.shutdown();
            deviceInfoReporter.shutdown();
            timingConstants.shutdown();
            kernelLogMonitor.shutdown();
            dbManager.stopPeriodicTasks();
            secretExecutor.shutdown();
            taskExecutor.shutdown();
            metricGenerator.shutdown();
            accountingPublisher.shutdown();
            eventPublisher.shutdown();
            rdmaServer.shutdown();
            rpcServer.shutdown();
            rpcServer.awaitShutdown();
            metadataStore.stop();
            subscriptionExecutor.shutdown();
            // The device inspector's executor and the device manager's executor are stopped with
            // shutdownNow, so queued device checks are dropped rather than drained.
            sharedExecutor.shutdownNow();
            registryServiceClient.shutdown();
            deviceManagerExecutor.shutdownNow();
            clientFactory.shutdown();
            httpStatusServer.shutdown();
            rpcService.shutdown();
            rpcClient.shutdown();
            rpcEndpoint.shutdown();
            changeNotifier.shutdown();
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "shutdown failed");
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            return;
        } finally {
            Logging.stop();
        }
    }

    /**
     * Each handle is shut down inside its own try, so one failing device does not stop the others;
     * failures are logged at INFO level. Handles stay in the map afterwards.
     */
    public void shutdownDevices() {
        for (com.peldavik.common.devices.DeviceHandle device
                : (Collection<com.peldavik.common.devices.DeviceHandle>) devices.values()) {
            try {
                device.shutdown();
            } catch (Throwable e) {
                Logging.logError(Logging.LEVEL_INFO, this, e);
            }
        }
    }

    public com.peldavik.common.devices.DeviceRegistry getDeviceRegistry() {
        return metadataStore;
    }

    public EventSink getEventSink() {
        return eventSink;
    }

    public MetadataConfig getServiceConfig() {
        return serviceConfig;
    }

    /**
     * Builds the HTTP status server and its pages and, as a side effect, assigns indexModule,
     * fleaseStagesPage, databaseRegistry and databasesPage. Pages that are also added as index
     * sections (devices, accounting, databases) appear both as separate pages and on the index.
     */
    private com.peldavik.statuspage.StatusServer createStatusServer() {
        com.peldavik.statuspage.StatusServer statusServer = new com.peldavik.statuspage.StatusServer("metadata",
                serviceConfig.getHttpPort(), serviceConfig.getHttpAddress(),
                serviceConfig.isStatusServerAuthenticationDisabled(), serviceConfig.getHttpAuthenticationToken());
        indexModule = new com.peldavik.statuspage.IndexModule("Metadata Service", serviceConfig.getUUID(), statusServer);
        statusServer.addPage(rpcClientTracingPage);
        statusServer.addPage(indexModule);
        statusServer.addPage(new com.peldavik.statuspage.EffectiveConstantsPage());
        statusServer.addPage(new com.peldavik.statuspage.ThreadStatusPage());
        statusServer.addPage(new com.peldavik.instrumentation.MetricsPage(serviceInfo));
        statusServer.addPage(new com.peldavik.statuspage.MetricsJsonPage(serviceInfo));
        statusServer.addPage(new com.peldavik.statuspage.RpcServerPage(callHistory, rpcService));
        statusServer.addPage(new com.peldavik.statuspage.RpcServerErrorsPage(rpcServer));
        statusServer.addPage(new com.peldavik.statuspage.RpcServerConnectionsPage(rpcServer));
        statusServer.addPage(new com.peldavik.statuspage.ServiceConfigPage(serviceConfig));
        statusServer.addPage(new com.peldavik.statuspage.JvmInfoPage());
        statusServer.addPage(new com.peldavik.statuspage.OverriddenConstantsPage());
        com.peldavik.statuspage.DevicesPage devicesPage = new com.peldavik.statuspage.DevicesPage(
                new com.peldavik.metadata.devices.DeviceRegistryView(metadataStore));
        indexModule.addSection(devicesPage);
        statusServer.addPage(devicesPage);
        com.peldavik.statuspage.AccountingPage accountingPage = new com.peldavik.statuspage.AccountingPage(
                new com.peldavik.common.accounting.AccountingSnapshot(accountingPublisher.getCollector()));
        indexModule.addSection(accountingPage);
        statusServer.addPage(accountingPage);
        // The numeric argument is passed through unchanged; the page serves "/log" using settings
        // from the service config.
        statusServer.addPage(new com.peldavik.statuspage.CompressionLimits("/log", serviceConfig, 10485760, false));
        statusServer.addPage(new com.peldavik.statuspage.RpcRequestsPage(rpcServer));
        statusServer.addPage(new com.peldavik.statuspage.RpcClientSocketsPage(rpcClient.getSocketPool()));
        statusServer.addPage(new com.peldavik.statuspage.NetworkPage(rpcEndpoint.getEventLoop()));
        statusServer.addPage(placementRecorder);
        statusServer.addPage(new com.peldavik.metadata.volumes.VolumeManagerPage(dbManager));
        statusServer.addPage(taskManagerStatus);
        statusServer.addPage(new com.peldavik.statuspage.RpcTargetResolverPage(rpcClient));
        statusServer.addPage(new DatabaseStatsPage(dbManager));
        statusServer.addPage(replicaState);
        statusServer.addPage(asyncReplicationStatusPage);
        statusServer.addPage(new TenantsPage(tenantRegistry));
        statusServer.addPage(new EventSinkPage(eventSink, metadataFacade, dbManager.getVolumeIds()));
        statusServer.addPage(new SubscriptionPage(notifier));
        statusServer.addPage(new com.peldavik.common.registry.HeartbeatPage(heartbeatService));
        fleaseStagesPage = new com.peldavik.statuspage.FleaseStagesPage();
        statusServer.addPage(fleaseStagesPage);
        statusServer.addPage(new com.peldavik.statuspage.RdmaQueuePairsPage(rdmaServer));
        statusServer.addPage(new com.peldavik.statuspage.KernelLogPage(kernelLogMonitor));
        statusServer.addPage(new com.peldavik.metadata.diagnostics.DiagnosticsPage(dbManager, volumeCache));
        statusServer.addPage(healthPage);
        databaseRegistry = new com.peldavik.database.DatabaseRegistry();
        databasesPage = new com.peldavik.statuspage.DatabasesPage(databaseRegistry);
        indexModule.addSection(databasesPage);
        statusServer.addPage(databasesPage);
        return statusServer;
    }

    /**
     * Returns whichever id the concurrent map's iterator yields first; iteration order is not
     * insertion order. With no devices the iterator throws NoSuchElementException.
     */
    public long getFirstDeviceId() {
        return (Long) devices.keySet().iterator().next();
    }

    public FileSystemContext getFileSystemContext() {
        return fileSystemContext;
    }

    public com.peldavik.metadata.attributes.VolumeManager getVolumeManager() {
        return dbManager;
    }

    public com.peldavik.common.capability.SharedSecretSource getSecretStore() {
        return secretStore;
    }

    /**
     * Both transitions are computed before setStatus, so they are judged against the status the
     * handle held before this call. Activation adds the device's database to the replication
     * handler and hub and starts its asynchronous initialisation in the volume manager;
     * deactivation only removes it from replication; any other change just stores the status.
     */
    protected void onDeviceStatusChange(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        try {
            com.peldavik.common.devices.DeviceHandle device =
                    (com.peldavik.common.devices.DeviceHandle) devices.get(deviceId);
            // A status update for an id not in the map is logged as an error and ignored; it does
            // not create a device.
            if (device == null) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Device mode change for unknown devices received: %d", deviceId);
                return;
            }
            boolean activated = device.becomesActive(status);
            boolean deactivated = device.becomesInactive(status);
            device.setStatus(status);
            MetadataDevice metadataDevice = device.getDevice();
            if (activated) {
                dbReplicationHandler.addDevice(deviceId, metadataDevice.getDatabase());
                deviceStatusHub.addDevice(deviceId, metadataDevice.getDatabase());
                dbManager.initializeDeviceAsync(metadataDevice.getDatabase(), deviceId);
            } else if (deactivated) {
                dbReplicationHandler.removeDevice(deviceId);
                deviceStatusHub.removeDevice(deviceId);
            }
        } catch (Throwable e) {
            Logging.logError(this, "Starting device failed", e);
        }
    }

    /**
     * A failure anywhere in this method, including handle.start, is caught and logged; since the
     * map entry is added only after the handle has started, a device that fails to start never
     * appears in the map or the index.
     */
    final void addDevice(com.peldavik.common.devices.DeviceDescriptor descriptor) {
        try {
            long deviceId = descriptor.getDeviceId();
            com.peldavik.replication.DeviceId id = new com.peldavik.replication.DeviceId(deviceId,
                    DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
            File file = new File(descriptor.getMountPath(), metadataDirName);
            // The mode is set only when the directory already exists or mkdirs succeeds; otherwise
            // an error is logged.
            if (!file.exists() && !file.mkdirs()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Metadata device root directory '%s' could not be created.", file);
            } else {
                com.peldavik.util.FilePermissions.setMode(file.toPath(), 448);
            }
            MetadataDevice device = new MetadataDevice(
                    new com.peldavik.replication.DeviceId(descriptor.getDeviceId(),
                            DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE),
                    dbManager, databaseRegistry, deviceOptions, file, rpcService, rpcEndpoint, channelFactory,
                    watchdogRegistry);
            com.peldavik.common.devices.DeviceHandle handle = new com.peldavik.common.devices.DeviceHandle(device);
            handle.start();
            // The primitive id is autoboxed to a Long key, matching the Long.valueOf lookup in
            // removeDevice. A second add for the same id replaces the map entry; the earlier
            // handle is not shut down here.
            devices.put(deviceId, handle);
            // Registration with the device manager and the index happens after the handle is
            // running and in the map, so status callbacks for this id can already find it.
            deviceManager.registerDevice(descriptor, serviceConfig.getUUID(),
                    com.peldavik.common.ConfigHelper.getDeviceTags(serviceConfig), false);
            indexModule.registerDevice(id, descriptor.getMountPath());
        } catch (Throwable e) {
            Logging.logError(this, "Starting device failed", e);
        }
    }

    /**
     * Deregistration and local shutdown sit in separate try blocks, so a failure to deregister
     * with the registry or database registry still lets the handle be removed and shut down.
     */
    protected void removeDevice(long deviceId) {
        try {
            deviceManager.unregisterDevice(deviceId, serviceConfig.getUUID());
            databaseRegistry.removeDevice(deviceId);
        } catch (Throwable e) {
            Logging.logError(this, "Deregistering device failed", e);
        }
        try {
            com.peldavik.common.devices.DeviceHandle device =
                    (com.peldavik.common.devices.DeviceHandle) devices.remove(Long.valueOf(deviceId));
            // An id that is not in the map is logged as an error; deregistration above has already
            // been attempted regardless.
            if (device == null) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Unknown device was removed: %d", deviceId);
            } else {
                com.peldavik.replication.DeviceId id = new com.peldavik.replication.DeviceId(deviceId,
                        DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
                // The index entry is removed before the handle is shut down, so the status page
                // stops listing the device first.
                indexModule.unregisterDevice(id);
                device.shutdown();
            }
        } catch (Throwable e) {
            Logging.logError(this, "Remove device failed", e);
        }
    }

    /**
     * Returns a new, unsorted list of Long ids for handles that are not stopped; the list is empty
     * when no device is registered or all are stopped.
     */
    List getRunningDeviceIds() {
        List list = Lists.newArrayList();
        for (com.peldavik.common.devices.DeviceHandle device
                : (Collection<com.peldavik.common.devices.DeviceHandle>) devices.values()) {
            if (!device.isStopped()) {
                list.add(Long.valueOf(device.getDeviceId()));
            }
        }
        return list;
    }

    public MaintenanceTaskFactory getMaintenanceTaskProvider() {
        return serviceHandler;
    }
}

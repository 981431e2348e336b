/*
 * Runs the storage data service process: main loads and checks the configuration, applies constant
 * overrides, builds a DataService, starts it and installs a shutdown hook. The constructor wires
 * the shared pieces (RPC transports and client, registry clients, the device manager, maintenance
 * task scheduling, the object loader and status pages) but starts almost none of them. start()
 * brings them up in a fixed order and opens the TCP RPC server last. Per-device work goes through
 * startDevice, setDeviceStatus and stopDevice, which all read or change the devices map shared
 * with the RPC services and the task factory. shutdown stops every device on its own thread and
 * then tears down the shared components.
 */
package com.peldavik.data;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ByteString;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.client.ClientLibrary;
import com.peldavik.client.DefaultClientHolder;
import com.peldavik.client.MaintenanceClient;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.ClientDefaults;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.cli.ArgumentParser;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.FatalHandler;
import com.peldavik.foundation.heapdump.HeapDumpHandler;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.devices.DeviceScanner;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.common.devices.DeviceStateStream;
import com.peldavik.common.devices.MountsDeviceScanner;
import com.peldavik.common.devices.TestDeviceScanner;
import com.peldavik.common.identity.ServiceIdentityClient;
import com.peldavik.common.networktest.PingService;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.access.ServiceNetworkFilter;
import com.peldavik.common.config.RegistryTargets;
import com.peldavik.common.config.RemoteConfigSubscriber;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.capability.SharedSecretSource;
import com.peldavik.common.capability.SharedSecretStore;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.capability.CapabilityRegistry;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.copyworker.CopyWorker;
import com.peldavik.data.replication2.DeviceIdCache;
import com.peldavik.data.replication2.FleaseReplica;
import com.peldavik.data.ec.ReplicationClientRegistry;
import com.peldavik.data.objectloader.ObjectLoader;
import com.peldavik.data.objectloader.ObjectLoaderApi;
import com.peldavik.data.objectloader.ObjectLoaderStatusHandler;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.data.storage.DeviceStatistics;
import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.data.ondisk.StorageTarget;
import com.peldavik.data.storage.metrics.DeviceMetrics;
import com.peldavik.flease.StorageWatcher;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.CpuPoolManager;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ExecutorManager;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.scheduler.SchedulerStatsReporter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.history.CallHistoryConfig;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.instrumentation.KernelLogMonitor;
import com.peldavik.instrumentation.TimingConstants;
import com.peldavik.maintenance.MaintenanceRpcHandler;
import com.peldavik.maintenance.MaintenanceServiceImpl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskFactory2;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.task.throttle.AdaptiveLimit;
import com.peldavik.task.throttle.FixedLimit;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.RegistryRequestLimiter;
import com.peldavik.task.throttle.VolumeRequestLimiter;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.rdma.RdmaClientFactory;
import com.peldavik.rdma.RdmaRpcServer;
import com.peldavik.rdma.RdmaState;
import com.peldavik.rdma.RdmaRuntime;
import com.peldavik.registry.client.GlobalTimeSource;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.client.ServiceRegistrar;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.transport.RpcTransport;
import com.peldavik.statuspage.AdmissionControlPage;
import com.peldavik.statuspage.KernelLogPage;
import com.peldavik.statuspage.BridgePage;
import com.peldavik.statuspage.BufferPoolsPage;
import com.peldavik.statuspage.CompressionLimits;
import com.peldavik.statuspage.CopyworkerPage;
import com.peldavik.statuspage.DevicesPage;
import com.peldavik.statuspage.EffectiveConstantsPage;
import com.peldavik.statuspage.FleaseStagesPage;
import com.peldavik.statuspage.HealthPage;
import com.peldavik.statuspage.JvmInfoPage;
import com.peldavik.statuspage.IndexModule;
import com.peldavik.statuspage.InternalQueuesPage;
import com.peldavik.statuspage.IoSchedulerPage;
import com.peldavik.statuspage.MaintenanceStatusPage;
import com.peldavik.statuspage.PrometheusMetricsPage;
import com.peldavik.statuspage.RdmaQueuePairsPage;
import com.peldavik.statuspage.RpcAvailabilityPage;
import com.peldavik.statuspage.RpcClientSocketsPage;
import com.peldavik.statuspage.RpcClientTracingPage;
import com.peldavik.statuspage.RpcServerConnectionsPage;
import com.peldavik.statuspage.RpcServerErrorsPage;
import com.peldavik.statuspage.RpcServerPage;
import com.peldavik.statuspage.RpcTargetResolverPage;
import com.peldavik.statuspage.ServiceConfigPage;
import com.peldavik.statuspage.StatusServer;
import com.peldavik.statuspage.ThreadStatusPage;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.FilePermissions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Owns every component of one data service process; a StorageServiceListener built with this
 * instance is added to the device manager before the device manager is started.
 */
public class DataService {

    /**
     * When true, the constructor builds a storage watcher from FleaseReplica.createDefaultConfig,
     * starts it and registers it with ioQueue; when false the watcher field is null, each
     * StorageDevice receives null, and shutdown skips it.
     */
    private static final BooleanConstant multiStageEnabled
            = new BooleanConstant("data.flease.enableMultiStage", true);

    /**
     * Fraction of the replication buffer pool, counted in 8 MiB buffers, that the object loader
     * gets; the constructor rounds the product down and never goes below the number of
     * ReplicationMode values.
     */
    private static final DoubleConstant objectLoaderMemoryShareRatio = new DoubleConstant("data.objectloader.memoryShareRatio", 0.1d);
    /**
     * Converted to milliseconds and passed to the CapabilityIssuer that the task factory uses; the
     * default of 10 minutes gives 600000 ms.
     */
    private static final TimeConstant capabilityTimeout = new TimeConstant("task.capabilityTimout", 10, TimeUnit.MINUTES);

    /**
     * Subdirectory created under each device's mount path in startDevice and restricted to
     * owner-only access.
     */
    private static final String dataDirName = "peldavik-data";
    /**
     * Worker count passed to rpcTransport together with serviceLabels when the metrics service is
     * registered.
     */
    private static final IntegerConstant metricsWorkerCount =
            new IntegerConstant("data.metrics.numWorker", 1);
    /**
     * Narrowed to an int millisecond value for DeviceManagerData; the default of 11 s gives 11000,
     * and any setting above Integer.MAX_VALUE ms (about 24.8 days) would wrap.
     */
    private static final TimeConstant deviceCheckInterval = new TimeConstant("data.deviceCheckInterval", 11, TimeUnit.SECONDS);
    /**
     * Sleep in shutdown between stopping the devices and watcher and tearing down the resource
     * tracker, transports and clients.
     */
    private static final TimeConstant commShutdownWait = new TimeConstant("data.waitBeforeCommShutdown", 1, TimeUnit.SECONDS);

    /**
     * Default is the smaller of 8 and the number of available cores, worked out once at class
     * load: 4 cores gives 4, 16 cores gives 8.
     */
    private static final IntegerConstant rpcClientThreadCount =
            new IntegerConstant("data.rpcClientThreadCount",
                    Math.min(8, CpuPinning.getAvailableCores().length));

    /**
     * Per-priority queue limit handed to the data RpcTransport, alongside serverThreadCount as its
     * thread count.
     */
    private static final IntegerConstant rpcQueueLimit = new IntegerConstant("metadata.server.rpcQueueLimitPerPriority", 1000);
    private static final IntegerConstant serverThreadCount = new IntegerConstant("data.server.threads", 64);
    /**
     * Per-connection queue limit set on the outgoing RPC client.
     */
    private static final IntegerConstant clientConnectionQueueLimit
            = new IntegerConstant("data.replication.clientConnectionQueueLimit",
                    512);

    /**
     * Starting limit of the AdaptiveLimit behind the "D" local task scheduler;
     * localMaxRequestLimit is its ceiling.
     */
    static final private IntegerConstant localInitialRequestLimit =
            new IntegerConstant("task.local.initialRequestLimit", 1);

    /**
     * Used both as the initial delay and as the fixed delay of StalledWorkerChecker, so with the
     * default the first check runs 5000 ms after start and each later one 5000 ms after the
     * previous one ends.
     */
    private static final TimeConstant watchdogCheckInterval
            = new TimeConstant("watchdog.checkInterval", 5, TimeUnit.SECONDS);

    static final BooleanConstant watchdogShutdownOnStall
            = new BooleanConstant("watchdog.shutdownOnAllThreadsStalled", false);
    static final private IntegerConstant localMaxRequestLimit =
            new IntegerConstant("task.local.maxRequestLimit", 16);
    /**
     * Fixed limit for the "JNI" LocalRequestScheduler, which does not adapt the way the "D"
     * scheduler does.
     */
    static final private IntegerConstant jniLocalMaxRequestLimit =
            new IntegerConstant("task.jniLocal.maxRequestLimit", 10);


    final RpcServer rpcServer;
    private final RdmaRpcServer rdmaTransport;
    private final RpcTransport rpcTransport;
    private final DataServiceConfig host;
    private final RpcClient rpcClient;
    private final ChannelFactory channelFactory;
    private final ExecutorManager deviceBinder;
    private final PeriodicScheduler metricsPusher;
    private final PeriodicScheduler repairPusher;
    private final ScheduledExecutorService sharedSecretExecutor;
    private final ExecutorService maintenanceExecutor;
    private final ScheduledExecutorService deviceManagerExecutor;
    private final ScheduledExecutorService stallDeviceExecutor;
    private final ScheduledExecutorService subscriptionExecutor;
    private final StatusServer statusServer;
    private final RegistryClientFactory registryConnector;
    private final UdpRpcService rpcListener;
    private final DefaultClientHolder maintenanceClient;
    private final CopyWorker serviceInfoHandler;
    private final ServiceIdentityClient statusReporter;
    private final PriorityRange metricsRegistry;
    private final SchedulerStatsReporter metricsFactory;

    /**
     * Keep all currently started devices.
     */
    final ConcurrentMap<Long, StorageDevice> devices;

    private final com.peldavik.common.clients.StorageClientFactory metadataClient;

    private final ReplicationClientRegistry storageLoader;
    private final DeviceManagerData deviceRegistrar;
    private final ScheduledExecutorService heartbeatExecutor;
    private final DeviceInspector registryHeartbeat;
    private final com.peldavik.instrumentation.metrics.ServiceMetrics
            serviceLabels;
    private final SharedSecretSource sharedSecretService;
    private final com.peldavik.instrumentation.ServiceMetricsReporter statusPublisher;
    private final com.peldavik.instrumentation.DeviceMonitor deviceMonitor;
    private final TimingConstants capacityReporter;
    private final KernelLogMonitor alertPublisher;
    private final WatchdogRegistry ioQueue;
    private final StorageWatcher storageWatcher;
    private final com.peldavik.instrumentation.WatchdogMonitor ioSupervisor;
    private final ExecutorService objectLoaderExecutor;
    private final ObjectLoaderApi objectLoader;

    /**
     * One instance is shared by every StorageDevice and is shut down once in shutdown, after the
     * pause that follows the device stops.
     */
    private final ChecksumUtil resourceTracker;
    /**
     * Shared with the AdmissionFilter used by both the TCP and RDMA servers; startDevice records
     * each device's hardware type here before the device is started.
     */
    private final AdmissionLimitsProvider hardwareTypeRegistry;
    private final DeviceIdCache capacityTracker;
    private final StorageTarget deviceInfoProvider;
    private final RemoteConfigSubscriber subscriptionManager;
    /**
     * This field and the three after it are not final because they are also read by startDevice;
     * statusHandler, ioStatsHandler and deviceTable are only assigned in registerHttpHandlers, at
     * the end of the constructor.
     */
    private IndexModule storageRegistrar;
    private InternalQueuesPage statusHandler;
    private CapabilityRegistry ioStatsHandler;
    private FleaseStagesPage deviceTable;
    private final DeviceStatistics deviceStatistics;
    private final HealthPage startupGate;
    private final CallHistory rpcMetrics;

    private final MaintenanceClient jniClient;

    private static final String SERVICE_NAME = "DATA";

    /**
     * Reads data.cfg (see ServiceConfigurator for where it is looked for), starts the service and
     * stops it again when the JVM exits.
     */
    public static void main(String[] args) {
        // The name is set both on the Java thread and natively so the main thread shows the
        // service name in both views.
        Thread.currentThread().setName(SERVICE_NAME);
        CpuPinning.setNativeThreadName(SERVICE_NAME);
        try {
            // Command-line arguments are parsed before the configuration is loaded.
            new ArgumentParser().parse(args);
            ServiceConfigurator configurator = new ServiceConfigurator(SERVICE_NAME);
            ServiceProperties properties = configurator.load();
            configurator.start(properties, SERVICE_NAME);
            // The service type is set before DataServiceConfig and the service are built, so both
            // run with it in place.
            ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE);

            DataServiceConfig config = new DataServiceConfig(properties);
            // A config that fails its checks halts the JVM with exit status 1 before anything is
            // built.
            if (!config.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, DataService.class, "Invalid or incomplete configuration");
                FatalHandler.haltWith(1);
            }
            // Overrides must be in place before the constructor, because the constructor reads the
            // constant values through get() while building its components.
            GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
            HeapDumpHandler.install(SERVICE_NAME);

            final DataService service = new DataService(config);
            // start either returns with the service running or has already called shutdown and
            // rethrown; the shutdown hook is installed only after a successful start.
            service.start();
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(service));
        } catch (Throwable t) {
            // Any failure from parsing, config loading, construction or start ends up here and is
            // reported; in that case no shutdown hook is registered.
            ErrorReporter.report(t);
        }
    }

    public DataService(DataServiceConfig config) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Data service version: %s %s%s",
                "3.25 (4fbbd59204)",
                "20250220",
                "");

        // The CPU pool manager is set up and the "lowlatency" pool registered before any component
        // that could use it is built.
        CpuPoolManager.initialize();
        CpuPoolManager.getInstance().registerPool("lowlatency", 1, 2, 1.0 / 10);

        host = config;

        // One DeviceIdCache is shared by every StorageDevice started later.
        this.capacityTracker = new DeviceIdCache();

        // Holds only devices that have completed startDevice. FleaseService, ObjectSyncHandler,
        // StorageReplicationService and TaskFactory2 all receive this same
        // map.
        this.devices = new ConcurrentHashMap();
        // Supplies each device's DeviceConfig in startDevice and also backs the per-interface
        // handlers placed into the servers map further down.
        this.deviceInfoProvider = new StorageTarget();

        // Registry targets are validated before being resolved; the resolved array is used both by
        // the RPC client and by the maintenance client holder.
        RegistryTargets.validate(config);
        String[] registryAddresses = RegistryTargets.resolve(config.getHostName(),
                config.getRegistryServices());

        // The remote configuration may be null; each later use checks for null and either keeps
        // the local settings or falls back to the default RemoteServiceConfiguration.
        var initialConfiguration = com.peldavik.common.ConfigHelper.fetchRemoteConfiguration(config, DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE);


        // Initialized before the CallHistory used by the RPC servers is created.
        CallHistoryConfig.initialize();
        // Starts from the locally configured service networks, is overwritten by the remote list
        // when one was fetched, and is later added as a listener to subscriptionManager so further
        // remote updates reach it; the transport and the executor manager share it.
        ServiceNetworkFilter accessConfig = new ServiceNetworkFilter(config.getServiceNetworks(), config.isUsingSSL());
        if (initialConfiguration != null) {
            accessConfig.setServiceNetworks(initialConfiguration.getServiceNetworkList());
        }
        rpcTransport = new RpcTransport("D", accessConfig, serverThreadCount.get(),
                rpcQueueLimit.get());
        // The UDP service's channel factory doubles as the availability tracker for the RPC
        // client, and FleaseService is registered on it.
        rpcListener = new UdpRpcService(config.getRpcPort(), config.getRpcAddresses(), "D");

        // The RDMA client factory is only registered when the RDMA runtime reports INITIALIZED,
        // and must be registered before the RPC client is built.
        if (RdmaRuntime.getState() == RdmaState.INITIALIZED) {
            RpcClient.registerFactory(new RdmaClientFactory());
        }

        // Tracing detail follows the debug logging flag at construction time; the page is
        // registered as a status module further down.
        RpcClientTracingPage clientTracing = new RpcClientTracingPage(Logging.isDebug());
        this.rpcClient = new RpcClientBuilder().setAvailabilityTracker(rpcListener.getChannelFactory())
                .setRegistryTargets(registryAddresses, config.getHostName())
                .setSslOptions(config.createSslOptions())
                .setThreadCount(rpcClientThreadCount.get())
                .setQueueLimitPerConnection(clientConnectionQueueLimit.get())
                .withName("D-Rcl")
                .setTracer(clientTracing)
                .build();
        // This channel factory is shared by the registry, storage and metadata client factories,
        // the task factory's target resolver and the service identity client.
        channelFactory = rpcClient.getChannelFactory();

        this.registryConnector = new RegistryClientFactory(channelFactory);
        // Clock sync against the registry's time source starts during construction, before the
        // service registers itself.
        TimeSync.startSync(new GlobalTimeSource(registryConnector.timeSourceClient()), config.getRemoteTimeSync());
        this.metadataClient = new StorageClientFactory(channelFactory);
        // Every started device is registered here after it starts and unregistered when it stops.
        this.storageLoader = new ReplicationClientRegistry(metadataClient);

        hardwareTypeRegistry = new AdmissionLimitsProvider();
        AdmissionFilter admissionFilter = new AdmissionFilter(hardwareTypeRegistry);

        // One call history is shared by the TCP server, the RDMA server and the RPC server status
        // page.
        this.rpcMetrics = new CallHistory();
        rpcServer = new RpcServer(config.getRpcPort(), config.getRpcAddresses(), rpcTransport,
                config.createSslOptions(), admissionFilter, rpcMetrics, "D");

        // The RDMA server is always constructed; whether it serves is passed in from the RDMA
        // feature flag.
        rdmaTransport = new RdmaRpcServer(rpcTransport, admissionFilter, rpcMetrics,
                FeatureConstants.FEATURE_RDMA.isEnabled());

        this.metricsPusher = PeriodicScheduler.create("storageServiceMetricsPusher");

        // A configured test device directory replaces /proc/mounts as the device source; the
        // chosen scanner is also given to DeviceMonitor.
        DeviceScanner deviceSource = null;
        if (config.getTestDeviceDir() != null) {
            deviceSource = new TestDeviceScanner(new File(config.getTestDeviceDir()));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Looking for test devices in %s",
                    config.getTestDeviceDir());
        } else {
            deviceSource = new MountsDeviceScanner(new File("/proc/mounts"));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Monitoring devices via %s", "/proc/mounts");
        }

        // Single-threaded, and shared by DeviceStateStream and DeviceManagerData, so their
        // scheduled work runs one task at a time on the same thread.
        deviceManagerExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("D-devmgr-%d").build());
        // Runs only the StalledWorkerChecker scheduled in start.
        stallDeviceExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("D-stalldev-%d").build());
        // One directory registry client is shared by the state stream, the device manager and the
        // heartbeat inspector.
        final var dirquick = registryConnector.dirRegistryClient();
        DeviceStateStream deviceStateStream = new DeviceStateStream(
                config.getUUID().toString(), dirquick,
                deviceManagerExecutor);

        this.deviceRegistrar = new DeviceManagerData(deviceStateStream,
                deviceSource, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE, dirquick,
                (int) deviceCheckInterval.getInMs(), deviceManagerExecutor);
        heartbeatExecutor = DeviceInspector.createExecutor("D");
        this.registryHeartbeat = new DeviceInspector(deviceStateStream,
                config.getHostName(), dirquick,
                registryConnector.newHealthManagerClient(RetryOptions$RetryBehavior.INTERACTIVE),
                heartbeatExecutor);
        // The heartbeat inspector is told about the test device directory, which may be null when
        // real mounts are used.
        registryHeartbeat.setTestDeviceDir(config.getTestDeviceDir());
        sharedSecretExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("D-shrsec-%d").build());
        // The shared secret store is the source for the CapabilityIssuer and for every
        // StorageDevice.
        this.sharedSecretService = new SharedSecretStore(registryConnector.sharedSecretClient(),
                sharedSecretExecutor);

        // The listener is added before deviceRegistrar.start runs in start, so it receives the
        // events from the first device scan.
        deviceRegistrar.addListener(new StorageServiceListener(this));

        // Created here so modules can be registered throughout the constructor; it only begins
        // serving in start.
        statusServer = new StatusServer("data",
                config.getHttpPort(),
                config.getHttpAddress(),
                config.isStatusServerAuthenticationDisabled(),
                config.getHttpAuthenticationToken());
        // All maintenance tasks share one worker thread through this executor; the TaskExecutor
        // below wraps it.
        maintenanceExecutor = new PrioritizedExecutor(
                Executors.newSingleThreadExecutor(
                        new ThreadFactoryBuilder()
                                .setNameFormat("D-mtnce-exec-%d")
                                .setUncaughtExceptionHandler(
                                        ErrorReporter.getHandler()).build()),
                -3);

        final TaskExecutor taskExecutor = new TaskExecutor(maintenanceExecutor);
        // Two schedulers share the TaskExecutor: "JNI" with a fixed limit and "D" with an adaptive
        // limit between the initial and maximum settings.
        final LocalRequestScheduler jniTaskLimiter
                = new LocalRequestScheduler("JNI",
                new FixedLimit(jniLocalMaxRequestLimit.get()), taskExecutor);
        final LocalRequestScheduler taskLimiter
                = new LocalRequestScheduler("D", new AdaptiveLimit(
                localInitialRequestLimit.get(), localMaxRequestLimit.get()),
                taskExecutor);
        RegistryRequestLimiter remoteTaskLimiter
                = new RegistryRequestLimiter();
        final VolumeRequestLimiter volumeLimiter = new VolumeRequestLimiter();
        CapabilityIssuer capabilityIssuer = new CapabilityIssuer(
                this.sharedSecretService,
                capabilityTimeout.getInMs());
        VolumeRequestLimiter temporaryUntilTheResourceManagerLands = new VolumeRequestLimiter();

        // The client holder takes the client settings from the remote configuration, or from the
        // default instance when nothing was fetched.
        maintenanceClient = new DefaultClientHolder(this.getHost().getUUID().toString(),
                DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE, registryAddresses, rpcClient.getClientChannelFactory(),
                ClientDefaults.get(), (initialConfiguration != null ? initialConfiguration
                        : com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());

        // Must be initialized before its timeout is read to size the worker pool below.
        maintenanceClient.initialize();

        int threadNum = MaintenanceClient.computeThreadCount(
                maintenanceClient.getTimeoutMs(), DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE);
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Configured %d embedded maintenance client workers with a total of %s dedicated memory.",
                threadNum,
                DurationFormat.formatDuration(maintenanceClient.getTimeoutMs()));
        // A fixed pool of threadNum threads, wrapped with the same -3 argument as the maintenance
        // executor and given threadNum as well.
        PrioritizedExecutor jniExecutor = new PrioritizedExecutor(
                Executors.newFixedThreadPool(threadNum), -3, threadNum);
        // The retry behavior is looked up by name from the setting; a value that is not an enum
        // constant makes valueOf throw IllegalArgumentException, which aborts construction.
        com.peldavik.client.JniClient syncJniClient = maintenanceClient.clientFor(
                RetryOptions$RetryBehavior.valueOf(MaintenanceClient.retryBehaviorSetting.get()));

        jniClient = new MaintenanceClient("JNI Client", syncJniClient, taskExecutor,
                jniTaskLimiter, jniExecutor);
        // The status page is built from every limiter so they all appear on one page; it is also
        // handed to the TaskManager.
        MaintenanceStatusPage status = new MaintenanceStatusPage(jniClient, taskLimiter,
                jniTaskLimiter, remoteTaskLimiter, volumeLimiter, temporaryUntilTheResourceManagerLands);
        statusServer.registerModule(status);

        // The task factory receives the shared devices map and its own metadata and storage client
        // factories built on the same channel factory.
        final TaskManager taskManager = new TaskManager(status,
                new TaskFactory2(deviceRegistrar, devices,
                        taskExecutor, taskLimiter, registryConnector,
                        channelFactory.getRpcTargetResolver(),
                        remoteTaskLimiter,
                        new MetadataClientFactory(new ClientFactory(channelFactory)),
                        volumeLimiter,
                        new StorageClientFactory(channelFactory),
                        capabilityIssuer,
                        temporaryUntilTheResourceManagerLands,
                        config.getHostName()));
        rpcTransport.register(new MaintenanceServiceImpl(taskManager));

        // Lease traffic is served over the UDP listener, not over the TCP transport.
        FleaseService fleaseService = new FleaseService(devices);
        rpcListener.registerHandler(fleaseService.getInterfaceId(),
                fleaseService.getProcId(), fleaseService);

        // Built from the same remote-or-default client configuration as the maintenance client
        // holder.
        serviceInfoHandler = new CopyWorker(this.getHost().getUUID().toString(),
                DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE, config, (initialConfiguration != null ? initialConfiguration
                : com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());
        rpcTransport.register(serviceInfoHandler);
        // Answers with this service's UUID on the data RPC transport.
        PingService uuidHandler = new PingService(this.getHost().getUUID().toString());
        rpcTransport.register(uuidHandler);
        this.statusReporter = new ServiceIdentityClient(channelFactory,
                this.getHost().getUUID().toString());

        alertPublisher = new KernelLogMonitor(metricsPusher);

        // These labels tag the service-wide metrics and are reused by the raw and Prometheus
        // metrics pages.
        this.serviceLabels = new com.peldavik.instrumentation.metrics.ServiceMetrics(
                "service-uuid=" + config.getUUID().toString(),
                "hostname=" + config.getHostName());

        rpcTransport.register(serviceLabels, metricsWorkerCount.get());
        statusServer.registerModule(clientTracing);
        statusServer.registerModule(new DevicesPage(registryHeartbeat, deviceRegistrar));
        repairPusher = PeriodicScheduler.create("D-mrepair");
        this.deviceStatistics = new DeviceStatistics();
        statusServer.registerModule(deviceStatistics);

        // Maps an interface id, narrowed to int, to a handler from deviceInfoProvider; it is
        // filled by the three services below after it has been handed to ExecutorManager, and a
        // repeated id would replace the earlier handler.
        Map servers
                = new HashMap<>();
        deviceBinder = new ExecutorManager(accessConfig,
                rpcTransport.getRpcExecutors(), servers);
        // Both objects are handed to each per-device executor created in startDevice.
        this.metricsRegistry = new PriorityRange();
        this.metricsFactory = new SchedulerStatsReporter(this.metricsRegistry);
        final IoSchedulerPage ioStatsPage = new IoSchedulerPage(
                this.metricsFactory);
        // Devices add themselves to this index in startDevice and are removed in stopDevice; the
        // IO scheduler page is registered both under it and directly.
        storageRegistrar = new IndexModule("Data Service", host.getUUID(),
                statusServer);
        storageRegistrar.register(ioStatsPage);
        statusServer.registerModule(storageRegistrar);
        statusServer.registerModule(ioStatsPage);

        // Each of these three services follows the same order: put its interface id and
        // StorageTarget-backed handler into servers, then register it with the device executor
        // registry.
        final ObjectSyncHandler syncService = new ObjectSyncHandler(devices);
        servers.put((int) syncService.getDeclaration().getInterfaceId(),
                ObjectSyncHandler.forStorageTarget(deviceInfoProvider));
        rpcTransport.registerWithRegistry(syncService, deviceBinder.getRegistry());
        final StorageReplicationService replicationService
                = new StorageReplicationService(devices);
        servers.put((int) replicationService.getDeclaration().getInterfaceId(),
                StorageReplicationService.createHandler(deviceInfoProvider));
        rpcTransport.registerWithRegistry(replicationService, deviceBinder.getRegistry());
        this.resourceTracker = new ChecksumUtil();
        MaintenanceRpcHandler repairService = new MaintenanceRpcHandler(jniClient);
        servers.put((int) repairService.getDeclaration().getInterfaceId(),
                MaintenanceRpcHandler.forStorageTarget(deviceInfoProvider));
        rpcTransport.registerWithRegistry(repairService, deviceBinder.getRegistry());

        // Enabled once the maintenance RPC handler is registered with the transport.
        taskExecutor.enableTask(MaintenanceRpcHandler.TASK_NAME);
        // Registered now but only marked started at the end of a successful start.
        this.startupGate = new HealthPage();
        statusServer.registerModule(startupGate);
        this.subscriptionExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("D-subs-%d").build());
        // The subscriber retries infinitely and pushes configuration updates to the access config
        // listener added on the next line.
        this.subscriptionManager = new RemoteConfigSubscriber(config.getUUID().toString(), subscriptionExecutor,
                registryConnector.newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));
        this.subscriptionManager.addListener(accessConfig);

        statusPublisher = new com.peldavik.instrumentation.ServiceMetricsReporter(this.getHost().getHostName(),
                this.getHost().getUUID().toString(), metricsPusher);

        deviceMonitor = new com.peldavik.instrumentation.DeviceMonitor(config.getUUID().toString(), deviceSource,
                metricsPusher);
        capacityReporter = new TimingConstants(metricsPusher);
        ioQueue = new WatchdogRegistry();
        ioSupervisor = new com.peldavik.instrumentation.WatchdogMonitor(ioQueue);

        // The watcher is started here in the constructor, not in start, so it already runs before
        // any device is built.
        if (multiStageEnabled.get()) {
            this.storageWatcher = FleaseReplica.createDefaultConfig();
            storageWatcher.start();
            ioQueue.register(storageWatcher);
        } else {
            this.storageWatcher = null;
        }

        objectLoaderExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("D-objectloader").build());
        // 8 MiB buffers
        long poolBufferForReplication
                = com.peldavik.foundation.buffer.BufferPool.getPoolSizeForBufferSize(
                8388608L
        );
        long maxReplicationBuffers
                = poolBufferForReplication/8388608L;
        int numBuffer = Math.max(ReplicationMode.values().length,
                (int)(maxReplicationBuffers * objectLoaderMemoryShareRatio.get()));
        // The loader runs on its own single thread and fetches through the same
        // ReplicationClientRegistry that devices register with.
        objectLoader = new ObjectLoader(storageLoader, objectLoaderExecutor,
                numBuffer);
        statusServer.registerModule(new ObjectLoaderStatusHandler(objectLoader));

        statusServer.registerModule(new BridgePage());

        ClientLibrary.initialize();

        // Must stay last: it creates ioStatsHandler and deviceTable, which startDevice passes to
        // and registers each device with.
        registerHttpHandlers();
    }

    /**
     * Changes the mode of a started device; an id not in the map is logged and ignored, and any
     * Throwable from setMode is logged instead of propagated.
     */
    protected void setDeviceStatus(long id, DIRDATAMODEL$StorageDevice$Status mode) {
        try {
            StorageDevice service = devices.get(id);
            if (service != null) {
                service.setMode(mode);
            } else {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Device mode change for unknown "
                        + "devices received: %d", id);
            }
        } catch (Throwable e) {
            Logging.logError(this, "Starting device failed", e);
        }
    }

    /**
     * Builds, starts and publishes one device; failures at any step are logged and never rethrown
     * to the caller.
     */
    protected void startDevice(final DeviceDescriptor device, final DIRDATAMODEL$StorageDevice$Status mode) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Initializing device %d ...", device.getDeviceId());
        try {
            // The data directory lives under the device mount path; if it can't be created the
            // failure is logged and startup still continues.
            final File deviceDataDir = new File(device.getMountPath(), dataDirName);

            final ConfigHelper chmDevice = new ConfigHelper(device.getDeviceId(),
                    DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);

            if (!deviceDataDir.exists() && !deviceDataDir.mkdirs()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Storage device root directory "
                        + "'%s' could not be created.", deviceDataDir);
            } else {
                // 448 == 0700: owner only
                FilePermissions.setMode(deviceDataDir.toPath(), 448);
            }

            final DIRREGISTRY$DeviceHardwareType hwType
                    = device.getHardwareType();
            // The per-device config supplies the executor thread count, buffer bytes and the
            // metric qualifier label.
            final DeviceConfig config
                    = deviceInfoProvider.getDeviceConfig(
                    device.getDeviceId(), hwType);
            final ConfigHelper deviceName = new ConfigHelper(device.getDeviceId(),
                    DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
            // Labels become "device-id=<id>" followed by the config's metric qualifier, joined by
            // a comma.
            final String[] extraLabels = new String[]{
                    "device-id=" + deviceName.getDeviceId(),
                    config.getMetricQualifier()
            };

            final DeviceMetrics metrics
                    = new DeviceMetrics(deviceName.toString(),
                            String.join(",", extraLabels));
            // One executor per device, keyed by device id, so stopExecutor can later find it by
            // the same id.
            com.peldavik.foundation.concurrent.Scheduler2 executor = deviceBinder
                    .createExecutor(device.getDeviceId(), config.getThreadCount(),
                            config.getBufferBytes(), metricsRegistry,
                            metricsFactory, metrics);

            final StorageDevice service;
            // If construction, hardware type registration or start throws, the device's executor
            // is stopped before rethrowing so it is not left running for a device that never
            // started.
            try {
                service = new StorageDevice(deviceName,
                        deviceDataDir.toString(),
                        objectLoader, sharedSecretService,
                        storageLoader, channelFactory.getRpcTargetResolver(), ioStatsHandler,
                        registryConnector, rpcListener.getSender(), config, metrics,
                        resourceTracker, mode, executor, storageWatcher,
                        capacityTracker, ioQueue);
                hardwareTypeRegistry
                        .registerDevice(
                                device.getDeviceId(), hwType);
                // start the new device
                service.start();
            } catch (Throwable startFailure) {
                deviceBinder.stopExecutor(device.getDeviceId());
                throw startFailure;
            }

            // Registration happens only after start succeeded, and the map entry is added before
            // the device manager is told, so other services see the device once it is registered.
            storageLoader.registerClient(service);

            // register the new device
            devices.put(device.getDeviceId(), service);

            deviceRegistrar.registerDevice(device, host.getUUID(), com.peldavik.common.ConfigHelper.getDeviceTags(host), false);

            storageRegistrar.registerDevice(chmDevice, deviceDataDir);
            // Publishes the device's lease service on the flease stages page created in
            // registerHttpHandlers.
            deviceTable.registerStage(chmDevice.toString(), service.getLeaseService());
            deviceStatistics.record(device.getDeviceId(), service.getDirectoryStore());

            Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d successfully started",
                    device.getDeviceId());
        } catch (ErrorResponseException e1) {
            // Error responses are logged by message only; any other failure is logged with its
            // stack trace.
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Starting device failed: %s", e1.getMessage());
        } catch (Throwable exc) {
            Logging.logError(this, "Starting device failed", exc);
        }
    }

    /**
     * Takes a device out of service; each stage has its own catch so a failure to deregister still
     * lets the local shutdown run.
     */
    protected void stopDevice(long id) {
        final ConfigHelper deviceName = new ConfigHelper(id,
                DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
        try {
            deviceRegistrar.unregisterDevice(id, host.getUUID());
        } catch (Throwable e) {
            Logging.logError(this, "Deregistering device failed", e);
        }

        // unregister the device
        try {
            // Removing the entry first keeps other users of the map from reaching a device that is
            // shutting down; an unknown id is only logged.
            final StorageDevice device = devices.remove(id);
            if (device == null) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Unknown device was removed: " + "%d", id);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down device %d ...", id);
                // The device is unregistered from the replication registry, statistics and index,
                // then shut down, and its executor is stopped only after shutdown returns.
                storageLoader.unregisterClient(deviceName);
                deviceStatistics.remove(id);
                storageRegistrar.unregisterDevice(deviceName);
                device.shutdown();
                deviceBinder.stopExecutor(id);
                Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d shutdown complete", id);
            }
        } catch (Throwable e) {
            Logging.logError(this, "Remove device failed", e);
        }
    }

    /**
     * Registers the remaining status pages and assigns statusHandler, ioStatsHandler and
     * deviceTable, which startDevice later relies on.
     */
    private void registerHttpHandlers() {
        statusServer.registerModule(new ThreadStatusPage());
        statusServer.registerModule(new EffectiveConstantsPage());
        statusServer
                .registerModule(new com.peldavik.statuspage.OverriddenConstantsPage());
        statusServer.registerModule(new JvmInfoPage());
        statusServer
                .registerModule(new com.peldavik.instrumentation.RawMetricsEndpoint(serviceLabels));
        statusServer.registerModule(new PrometheusMetricsPage(serviceLabels));
        statusServer.registerModule(new ServiceConfigPage(host));
        // The limit argument is 10 * 1024 * 1024 = 10485760 bytes.
        statusServer.registerModule(new CompressionLimits("/log", host,
                10 * 1024 * 1024,
                false));

        statusHandler = new InternalQueuesPage();
        statusServer.registerModule(statusHandler);

        statusServer.registerModule(new RpcClientSocketsPage(rpcClient.getSocketPool()));

        statusServer.registerModule(new BufferPoolsPage());

        statusServer.registerModule(new RpcServerPage(rpcMetrics, rpcTransport));
        statusServer.registerModule(new RpcServerConnectionsPage(rpcServer));
        statusServer.registerModule(new RpcServerErrorsPage(rpcServer));
        AdmissionControlPage admissionControlPage = new AdmissionControlPage(rpcServer);
        statusServer.registerModule(admissionControlPage);
        statusServer.registerModule(new RpcTargetResolverPage(rpcClient));
        ioStatsHandler = new CapabilityRegistry();
        statusServer.registerModule(ioStatsHandler);
        statusServer.registerModule(new RpcAvailabilityPage(rpcListener.getChannelFactory()));

        deviceTable = new FleaseStagesPage();
        statusServer.registerModule(deviceTable);

        statusServer.registerModule(new CopyworkerPage(serviceInfoHandler));
        statusServer.registerModule(new RdmaQueuePairsPage(rdmaTransport));
        statusServer.registerModule(new KernelLogPage(alertPublisher));
    }

    /**
     * Order matters: the monitor, listener, client, transports, status server and device executors
     * come up first, then registration with the registry, then device management and reporting,
     * and the TCP server last.
     */
    public void start() throws Exception {
        try {
            ioSupervisor.start();
            rpcListener.start();
            rpcClient.start();
            rpcTransport.start();
            rdmaTransport.start();

            statusServer.start();
            statusReporter.start();
            deviceBinder.start();

            // The service registers after the status server has started, because it passes that
            // server's token.
            ServiceRegistrar.register(registryConnector.dirRegistryClient(), host, true, statusServer.getToken());

            // The registry filesystem UUID is set before the heartbeat starts so the first
            // heartbeat carries it.
            registryHeartbeat.setRegistryFsUuid(host.getRegistryFsUuid());
            registryHeartbeat.start();
            // Starting the device manager begins device scanning, which reaches this service
            // through the listener added in the constructor.
            deviceRegistrar.start();
            statusPublisher.start();
            deviceMonitor.start();
            capacityReporter.start();
            alertPublisher.start();
            storageRegistrar.start();
            subscriptionManager.start();
            stallDeviceExecutor.scheduleWithFixedDelay(new StalledWorkerChecker(this),
                    watchdogCheckInterval.getInMs(), watchdogCheckInterval.getInMs(),
                    TimeUnit.MILLISECONDS);

            // Clients over TCP can only reach the service after every other component is running;
            // the health page is marked started just after.
            rpcServer.start();
            Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, DATA service is now ready.");
            startupGate.markStarted();
        } catch (Exception exc) {
            Logging.logError(Logging.LEVEL_ERROR, this, exc);
            this.shutdown();
            throw exc;
        }
    }

    public void shutdown() {
        // devices are stopped in parallel, one thread each
        final List devs = Lists.newArrayList(devices.keySet());
        Thread[] stopThreads = new Thread[devs.size()];
        for (int i = 0; i < stopThreads.length; i++) {
            final Long deviceId = (Long) devs.get(i);
            // Each thread is given this service and one device id, and is named after that id.
            stopThreads[i] = new ServiceResumeThread(this, "D-shutdown-" + deviceId,
                    deviceId);
            stopThreads[i].start();
        }

        for (int i = 0; i < stopThreads.length; i++) {
            try {
                // Every thread is joined; an interrupt restores the flag and moves on to the next
                // join.
                stopThreads[i].join();
            } catch (InterruptedException exc) {
                Thread.currentThread().interrupt();
            }
        }

        // Any id still in the map after all joins belongs to a device whose stop did not remove
        // it.
        if (!devices.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Graceful shutdown of devices %s failed.", devices.keySet());
        }

        // Shutdown watcher
        if (storageWatcher != null) {
            storageWatcher.shutdown();
        }

        try {

            Thread.sleep(commShutdownWait.getInMs());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        resourceTracker.shutdown();

        // The object loader's thread is interrupted immediately; failures are logged and teardown
        // continues.
        try {
            objectLoaderExecutor.shutdownNow();
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
        }

        subscriptionExecutor.shutdown();
        storageRegistrar.shutdown();
        ioSupervisor.interrupt();
        statusPublisher.shutdown();
        deviceMonitor.shutdown();
        capacityReporter.shutdown();
        alertPublisher.shutdown();
        statusReporter.shutdown();
        rdmaTransport.shutdown();

        maintenanceClient.shutdown();

        // Failures in the steps below are swallowed so each remaining component still gets its
        // shutdown call.
        try {
            rpcServer.shutdown();
            rpcServer.shutdown();
        } catch (Throwable e) {
        }

        try {
            rpcTransport.shutdown();
        } catch (Throwable e) {
        }
        rdmaTransport.destroy();

        try {
            deviceBinder.shutdown();
        } catch (InterruptedException e) {
        }
        try {
            deviceManagerExecutor.shutdownNow();
        } catch (Throwable e) {
        }
        try {
            stallDeviceExecutor.shutdownNow();
        } catch (Throwable e) {
        }

        try {
            this.heartbeatExecutor.shutdown();
            registryHeartbeat.shutdown();
        } catch (Throwable e) {
        }
        try {
            rpcClient.shutdown();
        } catch (Throwable e) {
        }
        try {
            this.sharedSecretExecutor.shutdownNow();
        } catch (Throwable e) {
        }
        try {
            metricsPusher.shutdown();
        } catch (Throwable e) {
        }
        try {
            this.maintenanceExecutor.shutdown();
        } catch (Throwable e) {
        }
        try {
            this.jniClient.close();
        } catch (Throwable e) {
        }
        try {
            statusServer.shutdown();
        } catch (Throwable e) {
        }
        try {
            this.repairPusher.shutdown();
        } catch (Throwable e) {
        }
        try {
            serviceInfoHandler.shutdown();
        } catch (Throwable e) {
        }

        try {
            rpcListener.shutdown();
        } catch (Throwable e) {
        }

        // Logging stops last so every earlier step can still write its messages.
        Logging.stop();
    }

    public DataServiceConfig getHost() {
        return host;
    }

    // test helper
    public void clearDeviceMetadata(String deviceId) {
        // Unknown ids make devices.get return null and throw NullPointerException; a non-numeric
        // id throws NumberFormatException from parseLong.
        devices.get(Long.parseLong(deviceId)).getMetadataStore()
                .setMetadata(ByteString.EMPTY);
    }

    // test helper
    public void flushDevice(String deviceId) {
        // Calls flush on the lease service of the device with the given id; the same null and
        // parse rules apply.
        devices.get(Long.parseLong(deviceId)).getLeaseService().flush();
    }

    // test helper
    public void setDeviceMetadata(String deviceId, String metadata) {
        // Stores the UTF-8 bytes of the given string as the device's metadata.
        devices.get(Long.parseLong(deviceId)).getMetadataStore()
                .setMetadata(ByteString.copyFromUtf8(metadata));
    }

    public void createObject(long device, String objectId, FILEDATAMODEL$OnDiskFormat
            format) throws IOException {
        // Takes the numeric device id directly; an unknown id throws NullPointerException.
        devices.get(device).getChunkStore().create(objectId,
                new ObjectRange(format));
    }

    public void createObjectSized(String device, String objectId, FILEDATAMODEL$OnDiskFormat
            format, long size) {
        devices.get(Long.parseLong(device))
                .getChunkStore()
                .createSized(objectId, new ObjectRange(format), size);
    }

    public void createObjectSizedWithParams(String device, String objectId, FILEDATAMODEL$OnDiskFormat
            format, long size, int generation, long authId) {
        devices.get(Long.parseLong(device))
                .getChunkStore()
                .createWithSize(objectId, new ObjectRange(format), size, generation, authId);
    }

    public void createObjectWithLimit(String device, String objectId, FILEDATAMODEL$OnDiskFormat format, long size, int authId) {
        devices.get(Long.parseLong(device))
                .getChunkStore()
                .createWithLimit(objectId, new ObjectRange(format), size, authId);
    }

    public void deleteObject(String device, String objectId, long firstGeneration) throws IOException {
        devices.get(Long.parseLong(device))
                .getChunkStore()
                .delete(objectId, firstGeneration);
    }

    public void setDeviceEnabled(String device, boolean enable) {
        // Enabling clears the offline flag and disabling sets it.
        devices.get(Long.parseLong(device)).setOffline(!enable);
    }

    public DIRDATAMODEL$StorageDevice$Status getDeviceStatus(long device) {
        StorageDevice d = devices.get(device);
        // Reads the mode field directly; an id not in the map throws NullPointerException.
        return d.mode;
    }

    public List listDeviceIds() {
        // Returns a new list copied from the current keys, so later device changes do not affect
        // it.
        return Lists.newArrayList(devices.keySet());
    }

    public void submitRequest(String device, CapabilityRequest request,
            ResultHandler callback) {
        // The callback is wrapped as a response handler, and the operation context is captured on
        // the calling thread at submission time.
        devices.get(Long.parseLong(device)).getChunkStore().getSubmitter()
                .submit(request, false, ResponseHandler.fromCallback(callback),
                        OperationContext.current());
    }

    public CopyWorker getServiceInfoHandler() {
        return serviceInfoHandler;
    }

    public void refreshRegistry() {
        // Refreshes the registry that the sync, replication and maintenance services were
        // registered with.
        deviceBinder.getRegistry().refresh();
    }

}

/*
 * Runs the API process. main loads and checks the configuration, applies constant overrides,
 * builds an ApiService, starts it, and then adds a shutdown hook. The constructor only wires
 * components without starting them: an RPC client tied to an availability listener, a Jetty server
 * whose JSON servlet sits behind session and statistics handlers, an RPC server and dispatcher
 * hosting metrics and maintenance services, a status server with diagnostic pages, and a remote
 * configuration subscriber feeding the network filter. start brings these up and registers the API
 * endpoint with the registry last. shutdown stops them and always stops logging.
 */
package com.peldavik.api;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.api.maintenance.ReleaseRolloutFactory;
import com.peldavik.common.JettyUtil;
import com.peldavik.common.ListenerConfig;
import com.peldavik.common.ConfigHelper;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.access.ServiceNetworkFilter;
import com.peldavik.common.cli.ArgumentParser;
import com.peldavik.common.config.RegistryTargets;
import com.peldavik.common.config.RemoteConfigSubscriber;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.FatalHandler;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.heapdump.HeapDumpHandler;
import com.peldavik.instrumentation.HttpStatisticsReporter;
import com.peldavik.instrumentation.ServiceMetricsReporter;
import com.peldavik.instrumentation.metrics.ServiceMetrics;
import com.peldavik.maintenance.MaintenanceServiceImpl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.statuspage.AdmissionControlPage;
import com.peldavik.statuspage.CompressionLimits;
import com.peldavik.statuspage.EffectiveConstantsPage;
import com.peldavik.statuspage.JettyStatisticsPage;
import com.peldavik.statuspage.IndexModule;
import com.peldavik.statuspage.JvmInfoPage;
import com.peldavik.statuspage.OverriddenConstantsPage;
import com.peldavik.statuspage.PrometheusMetricsPage;
import com.peldavik.statuspage.HealthPage;
import com.peldavik.statuspage.RpcClientTracingPage;
import com.peldavik.statuspage.RpcServerErrorsPage;
import com.peldavik.statuspage.RpcServerConnectionsPage;
import com.peldavik.statuspage.RpcServerPage;
import com.peldavik.statuspage.RpcAvailabilityPage;
import com.peldavik.statuspage.RpcClientSocketsPage;
import com.peldavik.statuspage.RpcTargetResolverPage;
import com.peldavik.statuspage.ServiceConfigPage;
import com.peldavik.statuspage.StatusServer;
import com.peldavik.statuspage.TaskStatusPage;
import com.peldavik.statuspage.ThreadStatusPage;
import com.peldavik.statuspage.BufferPoolsPage;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Builder;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.client.ServiceRegistrar;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.server.RpcDispatcher;

import java.net.BindException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * API service
 */
public class ApiService {
    // max time that a HTTP session remains valid
    public static final TimeConstant USER_SESSION_TIMEOUT = new TimeConstant("api.userSessionTimeout",
            1L, TimeUnit.HOURS);

    // worker threads of the RPC dispatcher
    private static final IntegerConstant SERVER_THREADS = new IntegerConstant("api.server.threads", 8);

    /**
     * Converted to milliseconds and cast to int for RpcClientBuilder.
     */
    private static final TimeConstant RPC_CLIENT_REQUEST_TIMEOUT = new TimeConstant("api.rpcClientRequestTimeout",
            10L, TimeUnit.MINUTES);

    static final TimeConstant FORCE_LOGIN_TIMEOUT = new TimeConstant("api.forceLoginTimeout",
            10L, TimeUnit.MINUTES);

    /**
     * Applied only to the SSL listener configuration; the plain listener keeps whatever
     * ListenerConfig uses by default.
     */
    private static final TimeConstant HTTP_REQUEST_IDLE_TIMEOUT = new TimeConstant("api.httpRequestIdleTimeout",
            0L, TimeUnit.MILLISECONDS);

    /**
     * Used as the thread name, configurator name, heap dump name and status server name.
     */
    public static final String SERVICE_NAME = "api";
    static final String JSON_CONTENT_TYPE = "application/json";
    static final String JSON_RPC_HANDLER_NAME = "jsonRpcHandler";
    static final String MGMT_INTERFACE_NAME = "mgmtInterface";
    static final String LOGGED_IN_TIME_ATTR = "loggedInTime";

    /**
     * Serves the JSON API on api.port and, with SSL, api.securePort; the status pages run on a
     * separate StatusServer bound to http.port.
     */
    private final Server httpServer;

    private final ApiConfig config;
    private final ServiceMetrics serviceMetadata;

    /**
     * Its channel factory is reused for the registry and configuration clients.
     */
    final RpcClient rpcClient;

    final ChannelFactory channelFactory;

    /**
     * Its availability tracker feeds both the RPC client and the RPC availability status page.
     */
    private final UdpRpcService rpcListener;

    private final RpcDispatcher rpcTransport;
    private final RpcServer pbRpcServer;
    private final StatusServer statusServer;
    /**
     * Not final because createStatusServer assigns it as a side effect during construction.
     */
    private IndexModule serviceStatus;
    private final PeriodicScheduler metricsPusher;
    private final ExecutorService maintenanceExecutor;

    // runs the remote configuration subscriptions
    private final ScheduledExecutorService scheduledExecutor;

    /**
     * Subscribes to remote configuration for this service's UUID and pushes updates to the network
     * filter registered as its listener.
     */
    private final RemoteConfigSubscriber registryClient;

    private final ServiceMetricsReporter metricsReporter;
    private final HttpStatisticsReporter statisticsReporter;

    private final RpcClientTracingPage rpcRequestMonitor;
    private final CallHistory pbRpcStats;
    private final HealthPage lifecycleListener;

    public ApiService(ApiConfig config) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "API service version: %s %s%s", "3.25 (4fbbd59204)", "20250220", "");

        this.config = config;
        // Registry target names come from the host name and the configured registry services, and
        // are handed to the RPC client builder.
        String[] serviceNames = RegistryTargets.resolve(config.getHostName(),
                config.getRegistryServices());

        this.rpcListener = new UdpRpcService(config.getRpcPort(), config.getRpcAddresses(), "A");
        rpcRequestMonitor = new RpcClientTracingPage(Logging.isDebug());
        this.rpcClient = new RpcClientBuilder()
                .setAvailabilityTracker(rpcListener.getAvailabilityTracker())
                .setRegistryTargets(serviceNames, config.getHostName())
                .setSslOptions(config.createSslOptions())
                .setRequestTimeoutMs((int)RPC_CLIENT_REQUEST_TIMEOUT.getInMs())
                .setTracer(rpcRequestMonitor).build();
        this.channelFactory = rpcClient.getChannelFactory();

        httpServer = new Server();

        // One statistics instance is shared by the listener config, the HTTP statistics reporter
        // and the Jetty statistics page, so all three read the same counters.
        final ConnectionStatistics connectionStatistics = new ConnectionStatistics();
        // With SSL the listener config carries both the plain and the secure port plus the API SSL
        // options; otherwise a single plain connector is added on api.port.
        if (config.isApiUsingSSL()) {
            final ListenerConfig listenerConfig = new ListenerConfig(config.getApiPort(),
                    config.getApiSecurePort(), config.createApiSslOptions(), config.getApiAddresses());
            listenerConfig.setConnectionStats(connectionStatistics);
            listenerConfig.setIdleTimeout((int)HTTP_REQUEST_IDLE_TIMEOUT.getInMs());
            JettyUtil.addSecureConnectors(httpServer, listenerConfig);
        } else {
            final ListenerConfig listenerConfig = new ListenerConfig(config.getApiPort(),
                    config.getApiAddresses());
            listenerConfig.setConnectionStats(connectionStatistics);
            JettyUtil.addConnector(httpServer, listenerConfig);
        }

        // Fetched once at construction; when it is null, the locally configured service networks
        // stay in force until the subscriber delivers updates.
        final REMOTECONFIGURATION$RemoteServiceConfiguration registryConfig = ConfigHelper
                .fetchRemoteConfiguration(config, DIRTYPES$ServiceOrDeviceType.API_PROXY);

        // Built from the RPC-level isUsingSSL flag, not the API's isApiUsingSSL.
        final ServiceNetworkFilter accessController = new ServiceNetworkFilter(config.getServiceNetworks(),
                config.isUsingSSL());
        if (registryConfig != null) {
            accessController.setServiceNetworks(registryConfig.getServiceNetworkList());
        }

        // The dispatcher's worker thread count comes from api.server.threads, 8 unless overridden.
        this.rpcTransport = new RpcDispatcher("A", accessController, SERVER_THREADS.get());

        pbRpcStats = new CallHistory();

        // Listens on the same rpc port and addresses as the availability listener and uses the
        // same SSL options as the RPC client; calls are recorded into pbRpcStats, which
        // RpcServerPage later displays.
        this.pbRpcServer = new RpcServer(config.getRpcPort(),
                config.getRpcAddresses(), rpcTransport, config.createSslOptions(),
                new AdmissionFilter(null), pbRpcStats, "A");

        // The same metrics object is registered as an RPC service here and exposed by the raw and
        // Prometheus pages in createStatusServer.
        this.serviceMetadata = new ServiceMetrics(
                "service-uuid=" + config.getUUID().toString(),
                "hostname=" + config.getHostName()
        );
        rpcTransport.registerService(serviceMetadata);

        metricsPusher = PeriodicScheduler.create("apiServiceMetricsPusher");
        metricsReporter = new ServiceMetricsReporter(config.getHostName(),
                config.getUUID().toString(), metricsPusher);

        // One thread runs all configuration subscriptions, and its uncaught exceptions go to
        // ErrorReporter.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                        .setNameFormat("A-subs-%d").build());

        this.registryClient = new RemoteConfigSubscriber(
                config.getUUID().toString(), scheduledExecutor,
                new RegistryClientFactory(channelFactory).newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));
        registryClient.addListener(accessController);

        // A single worker thread means maintenance tasks run one at a time.
        maintenanceExecutor = new PrioritizedExecutor(Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("A-mtnce-exec-%d")
                        .setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                        .build()),
                -3);

        final TaskExecutor taskExecutor = new TaskExecutor(maintenanceExecutor);
        final ReleaseRolloutFactory rolloutFactory = new ReleaseRolloutFactory(taskExecutor);
        final TaskStatusPage statusHandler = new TaskStatusPage();
        // The task manager reports to the TaskStatusPage registered on the status server below and
        // creates rollouts that run on the maintenance executor.
        final TaskManager taskManager = new TaskManager(statusHandler, rolloutFactory);
        rpcTransport.registerService(new MaintenanceServiceImpl(taskManager));

        // add the servlet that serves the JSON requests
        ServletContextHandler servletHandler = new ServletContextHandler();
        // Mapped at the root path, so this servlet receives every API request.
        servletHandler.addServlet(JsonServlet.class, "/");
        SessionHandler sessionHandler = new SessionHandler();
        // With the default of one hour this is 3600; a value of zero skips setMaxInactiveInterval
        // and the log reports no timeout.
        int sessionTimeoutInS = (int)ApiService.USER_SESSION_TIMEOUT.getInS();
        if (sessionTimeoutInS != 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "User session timeout: %d seconds", sessionTimeoutInS);
            sessionHandler.setMaxInactiveInterval(sessionTimeoutInS);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "User session timeout: never");
        }

        // Inserted in front of the servlet so requests reach it with a session available.
        servletHandler.insertHandler(sessionHandler);

        servletHandler.addEventListener(new ManagementContextListener(this, config));

        StatisticsHandler statisticsHandler = new StatisticsHandler();
        // Wrapping the whole servlet context makes the counters cover every API request, including
        // the session handling.
        statisticsHandler.insertHandler(servletHandler);

        // The redirect requires both SSL and the redirect flag, matching the informational message
        // in ApiConfig.checkConfig.
        if (config.isApiUsingSSL() && config.isApiRedirectToHttps()) {
            JettyUtil.insertHandlerWithHttpsRedirect(httpServer, statisticsHandler);
        } else {
            httpServer.insertHandler(statisticsHandler);
        }

        statisticsReporter = new HttpStatisticsReporter(metricsPusher,
                statisticsHandler, connectionStatistics);

        // createStatusServer reads rpcRequestMonitor, serviceMetadata, pbRpcStats, rpcTransport,
        // pbRpcServer, rpcClient and rpcListener, so this call must stay after all of them are
        // assigned.
        statusServer = createStatusServer();
        statusServer.registerModule(new JettyStatisticsPage(statisticsHandler, connectionStatistics));
        statusServer.registerModule(statusHandler);

        // Marked started only at the end of start, after registration with the registry.
        this.lifecycleListener = new HealthPage();
        statusServer.registerModule(lifecycleListener);

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Configured HTTP endpoint at %s:%s", config.getHostName(),
            config.getApiPort());
    }

    /**
     * Advertises HTTPS with the secure port when SSL is on, otherwise HTTP with api.port. The IP
     * address is taken from the first configured address only when that address exists and is
     * non-empty.
     */
    private DIRDATAMODEL$NetworkEndpoint buildNetworkEndpoint(ApiConfig config) {
        final DIRDATAMODEL$NetworkEndpoint$Builder builder = DIRDATAMODEL$NetworkEndpoint.newBuilder();

        if (config.isApiUsingSSL()) {
            builder.setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTPS);
            if (config.getApiSecurePort() != 0) {
                builder.setPort(config.getApiSecurePort());
            }
        } else {
            builder.setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP);
            if (config.getApiPort() != 0) {
                builder.setPort(config.getApiPort());
            }
        }

        if (config.getApiAddresses() != null && config.getApiAddresses().length > 0 &&
                config.getApiAddresses()[0] != null &&
                !Strings.isNullOrEmpty(config.getApiAddresses()[0].getHostAddress())) {
            builder.setIpAddress(config.getApiAddresses()[0].getHostAddress());
        }

        // An unset protobuf port reads as 0. For example, SSL on with api.securePort 0 leaves the
        // port unset and returns null, which start passes on to the registrar.
        if (builder.getPort() <= 0) {
            return null;
        }

        return builder.build();
    }

    private StatusServer createStatusServer() {
        // Bound to http.port and its address; token authentication is skipped when the
        // configuration disables it.
        final StatusServer statusServer =
                new StatusServer(SERVICE_NAME,
                        config.getHttpPort(), config.getHttpAddress(),
                        config.isStatusServerAuthenticationDisabled(),
                        config.getHttpAuthenticationToken());
        // Assigns the serviceStatus field, which start and shutdown both use.
        serviceStatus = new IndexModule("API Service", config.getUUID(), statusServer);
        statusServer.registerModule(rpcRequestMonitor);
        statusServer.registerModule(serviceStatus);
        statusServer.registerModule(new ThreadStatusPage());
        statusServer.registerModule(new JvmInfoPage());
        statusServer.registerModule(new com.peldavik.instrumentation.RawMetricsEndpoint(serviceMetadata));
        statusServer.registerModule(new PrometheusMetricsPage(serviceMetadata));
        statusServer.registerModule(new RpcServerPage(pbRpcStats, rpcTransport));
        statusServer.registerModule(new RpcServerConnectionsPage(pbRpcServer));
        statusServer.registerModule(new RpcServerErrorsPage(pbRpcServer));
        statusServer.registerModule(new ServiceConfigPage(config));
        statusServer.registerModule(new EffectiveConstantsPage());
        statusServer.registerModule(new OverriddenConstantsPage());
        statusServer.registerModule(new BufferPoolsPage());
        // Registered under "/log" with 10 * 1024 * 1024 = 10,485,760 as its size argument.
        statusServer.registerModule(new CompressionLimits(
                "/log", config, 10 * 1024 * 1024,
                false));
        statusServer.registerModule(new AdmissionControlPage(pbRpcServer));
        statusServer.registerModule(new RpcTargetResolverPage(rpcClient));
        statusServer.registerModule(new RpcAvailabilityPage(rpcListener.getAvailabilityTracker()));
        statusServer.registerModule(new RpcClientSocketsPage(rpcClient.getSocketPool()));

        return statusServer;
    }

    /**
     * The availability listener and RPC client start before the dispatcher and servers.
     * Registration with the registry happens only after every component is running, and the health
     * page is marked last.
     */
    public void start() throws Exception {
        this.rpcListener.start();
        this.rpcClient.start();
        this.rpcTransport.start();

        this.statusServer.start();

        this.httpServer.start();

        this.pbRpcServer.start();
        metricsReporter.start();
        statisticsReporter.start();
        serviceStatus.start();
        this.registryClient.start();

        ServiceRegistrar.registerWithEndpoint(
                new RegistryClientFactory(channelFactory).dirRegistryClient(), config,
                buildNetworkEndpoint(config), false,
                statusServer.getToken());

        Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, API service is now ready.");
        lifecycleListener.markStarted();
    }

    /**
     * Any exception aborts the remaining steps and is logged at info level; logging is stopped in
     * every case.
     */
    public void shutdown() {
        try {
            scheduledExecutor.shutdown();
            this.serviceStatus.shutdown();
            statisticsReporter.shutdown();
            try {
                // A Jetty stop timeout is swallowed so the remaining components are still shut
                // down.
                httpServer.stop();
            } catch (TimeoutException e) {
                // ignore
            }
            metricsReporter.shutdown();
            this.statusServer.shutdown();

            this.rpcTransport.shutdown();
            this.rpcClient.shutdown();
            this.rpcListener.shutdown();
            this.pbRpcServer.shutdown();
            // Waits for the RPC server to finish before the metrics pusher and maintenance
            // executor are stopped.
            this.pbRpcServer.awaitShutdown();
            metricsPusher.shutdown();
            this.maintenanceExecutor.shutdown();
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_INFO, this, e);
        } finally {
            Logging.stop();
        }
    }

    public static void main(String[] args) {
        ApiConfig config = null;
        Thread.currentThread().setName(SERVICE_NAME);
        BufferPool.configureForBasicRpc();

        try {
            final ArgumentParser cmdLineOptions = new ArgumentParser();
            final ServiceConfigurator configurator =
                    new ServiceConfigurator(SERVICE_NAME);
            cmdLineOptions.parse(args);
            ServiceProperties serviceProperties = configurator.load();
            configurator.start(serviceProperties, SERVICE_NAME);
            ServiceIdentity
                    .setServiceType(DIRTYPES$ServiceOrDeviceType.API_PROXY);
            config = new ApiConfig(serviceProperties);
            // An invalid configuration halts the process with exit code 1 before any component is
            // built.
            if (!config.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, ApiService.class, "Invalid or incomplete configuration");
                FatalHandler.haltWith(1);
            }
            // Overrides are applied before the service is constructed, where SERVER_THREADS, the
            // session timeout and the RPC timeout are read.
            GlobalConstants.getInstance().setOverrideValues(
                    config.getConstantOverrides());
            TimeSync.startSystemClock();

            BufferPool.initializeBridge(config.getRdmaConfig());
            HeapDumpHandler.install(SERVICE_NAME);

            final ApiService service = new ApiService(config);
            service.start();
            // The hook is added only after start succeeds; a failing start goes to the catch block
            // instead.
            Runtime.getRuntime().addShutdownHook(new ShutdownThread(service));
        } catch (Throwable e) {
            // Bind failures halt with exit code 1 after logging the three ports; every other
            // failure goes to ErrorReporter.handleFatal.
            if (e instanceof BindException) {
                Logging.logMessage(Logging.LEVEL_ERROR, ApiService.class,
                        "Could not bind socket to local port %d (api.port) or port %d (rpc.port) "
                                + "or port %d (http.port): %s",
                        config.getApiPort(), config.getRpcPort(),
                        config.getHttpPort(), e);
                FatalHandler.haltWith(1);
            } else {
                ErrorReporter.handleFatal(e);
            }
        }
    }
}

/*
 * Builds, starts and stops the webconsole process. main loads and checks the configuration,
 * installs constant overrides and process-wide facilities, and constructs the service. It then
 * calls launchWebConsole, then start, and finally registers a shutdown hook that runs shutdown.
 * That order matters: launchWebConsole mounts the WAR on the Jetty server and sets webAppContext,
 * which start reads when injecting the vendor name. The constructor wires shared objects:
 * statisticsHandler and connectionStatistics feed Jetty, a status page and a reporter,
 * metricsPusher drives both metrics reporters, and the same serviceNetworkFilter guards the RPC
 * dispatcher while receiving remote configuration updates.
 */
package com.peldavik.webconsole;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.api.ManagementInterfaceImpl;
import com.peldavik.common.JettyUtil;
import com.peldavik.common.ListenerConfig;
import com.peldavik.common.ConfigHelper;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.common.ServiceIdentity;
import com.peldavik.common.access.ServiceNetworkFilter;
import com.peldavik.common.cli.ArgumentParser;
import com.peldavik.common.cli.CommandLineOption;
import com.peldavik.common.config.RegistryTargets;
import com.peldavik.common.config.RemoteConfigSubscriber;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.MaintenanceServiceImpl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.instrumentation.HttpStatisticsReporter;
import com.peldavik.instrumentation.ServiceMetricsReporter;
import com.peldavik.instrumentation.RawMetricsEndpoint;
import com.peldavik.instrumentation.metrics.ServiceMetrics;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.FatalHandler;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.foundation.heapdump.HeapDumpHandler;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.client.ServiceRegistrar;
import com.peldavik.statuspage.AdmissionControlPage;
import com.peldavik.statuspage.BufferPoolsPage;
import com.peldavik.statuspage.CompressionLimits;
import com.peldavik.statuspage.EffectiveConstantsPage;
import com.peldavik.statuspage.HealthPage;
import com.peldavik.statuspage.IndexModule;
import com.peldavik.statuspage.JettyStatisticsPage;
import com.peldavik.statuspage.JvmInfoPage;
import com.peldavik.statuspage.OverriddenConstantsPage;
import com.peldavik.statuspage.PrometheusMetricsPage;
import com.peldavik.statuspage.RpcAvailabilityPage;
import com.peldavik.statuspage.RpcClientSocketsPage;
import com.peldavik.statuspage.RpcClientTracingPage;
import com.peldavik.statuspage.RpcServerConnectionsPage;
import com.peldavik.statuspage.RpcServerErrorsPage;
import com.peldavik.statuspage.RpcServerPage;
import com.peldavik.statuspage.RpcTargetResolverPage;
import com.peldavik.statuspage.ServiceConfigPage;
import com.peldavik.statuspage.StatusServer;
import com.peldavik.statuspage.TaskStatusPage;
import com.peldavik.statuspage.ThreadStatusPage;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Builder;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.server.RpcDispatcher;
import com.peldavik.webconsole.maintenance.ReleaseRolloutTaskFactory;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebconsoleService {

    public static final BooleanConstant ENABLE_SETUP_WIZARD = new BooleanConstant("webconsole.setup_wizard.enable", true);
    /**
     * Servlet-context attribute name under which launchWebConsole publishes managementInterface
     * for the web application.
     */
    public static final String MANAGEMENT_INTERFACE_ATTR = "PeldavikManagentInterface";
    public static final String SERVICE_NAME = "webconsole";
    public static final String FACTORY_ATTR = "factory";

    /**
     * Thread count passed to the RpcDispatcher; defaults to 1.
     */
    private final static IntegerConstant SERVER_THREADS =
            new IntegerConstant("webconsole.server.threads", 1);
    /**
     * With the empty default, injectVendorName returns at once and ui.html is left untouched.
     */
    public final static StringConstant VENDOR_NAME =
            new StringConstant("webconsole.vendor.name", "");
    /**
     * Converted to milliseconds, which is 10000 at the default, and cast to int for the RPC client
     * builder.
     */
    private final static TimeConstant RPC_CLIENT_REQUEST_TIMEOUT =
            new TimeConstant("webconsole.rpcClientRequestTimeout", 10,
                             TimeUnit.SECONDS);

    /**
     * Used by configureTempDirectory when the configured Jetty temp directory is null or empty.
     */
    private static final String JETTY_TMP_DIR_DEFAULT = "/var/lib/peldavik/jetty";

    /**
     * The webconsole port is appended, e.g. JSESSIONID_8080. Two consoles on one host with
     * different ports then keep separate session cookies, since browsers scope cookies by host and
     * not by port.
     */
    private static final String JESSIONID_COOKIE_NAME_PREFIX = "JSESSIONID_";

    /**
     * Resolved to a file path through the servlet context in injectVendorName.
     */
    private static final String UI_HTML_PATH = "/ui.html";

    private final WebconsoleConfiguration config;

    /**
     * Built with the same port and addresses as pbrpcServer.
     */
    private final UdpRpcService rpcServer;
    private final RpcClient rpcClient;
    private final ChannelFactory channelFactory;
    private final StatusServer statusServer;
    private final ServiceMetricsReporter metricsReporter;
    private final HttpStatisticsReporter statsReporter;

    /**
     * Dispatcher behind pbrpcServer. serviceTags and MaintenanceServiceImpl are registered on it,
     * and it filters callers with the shared serviceNetworkFilter.
     */
    private final RpcDispatcher rpcConnector;
    /**
     * One scheduler shared by metricsReporter and statsReporter. It is shut down only after both
     * reporters have been stopped.
     */
    private final PeriodicScheduler metricsPusher;
    private final ExecutorService maintenanceExecutor;
    private final ScheduledExecutorService subscriptionExecutor;
    private final RemoteConfigSubscriber remoteConfigSubscriber;
    private final RpcServer pbrpcServer;

    private final ServiceMetrics serviceTags;
    private final ManagementInterfaceImpl managementInterface;
    /**
     * Shared by the Jetty handler chain, JettyStatisticsPage and HttpStatisticsReporter, so all
     * three see the same counters.
     */
    private final StatisticsHandler statisticsHandler;
    private final ConnectionStatistics connectionStatistics;
    private final CallHistory callHistory;
    /**
     * Marked started only as the last step of start().
     */
    private final HealthPage lifecycleListener;

    private final Server server;
    /**
     * Null until launchWebConsole runs.
     */
    private WebAppContext webAppContext;
    /**
     * Assigned inside createStatusServer rather than directly in the constructor, which is why it
     * is not final.
     */
    private IndexModule serviceHandle;

    public WebconsoleService(WebconsoleConfiguration config) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "Webconsole service version: %s %s%s",
                "3.25 (4fbbd59204)",
                "20250220",
                "");

        this.config = config;

        // The resolved list feeds the RPC client's registry targets. managementInterface instead
        // gets the unresolved list.
        String[] registryServices =
                RegistryTargets.resolve(config.getHostName(), config.getRegistryServices());

        rpcServer = new UdpRpcService(config.getRpcPort(),
                                            config.getRpcAddresses(),
                                            "W");

        server = new Server();
        connectionStatistics = new ConnectionStatistics();
        statisticsHandler = new StatisticsHandler();

        // The HTTPS listener config gets both the plain and the secure port plus the SSL config.
        // The plain one gets only the webconsole port. Both share connectionStatistics.
        if (config.isHttpsEnabled()) {
            ListenerConfig httpsConfig =
                    new ListenerConfig(config.getWebconsolePort(),
                            config.getSecurePort(),
                            config.createHttpsSslConfig(),
                            config.getWebconsoleAddresses());
            httpsConfig.setConnectionStats(connectionStatistics);
            JettyUtil.addSecureConnectors(server, httpsConfig);
        } else {
            ListenerConfig httpConfig =
                    new ListenerConfig(config.getWebconsolePort(),
                            config.getWebconsoleAddresses());
            httpConfig.setConnectionStats(connectionStatistics);
            JettyUtil.addConnector(server, httpConfig);
        }
        // If no remote configuration is returned, the locally configured service networks stay in
        // effect until the subscriber delivers an update.
        REMOTECONFIGURATION$RemoteServiceConfiguration remoteConfig = ConfigHelper
                .fetchRemoteConfiguration(config, DIRTYPES$ServiceOrDeviceType.WEBCONSOLE);
        ServiceNetworkFilter serviceNetworkFilter = new ServiceNetworkFilter(config.getServiceNetworks(), config.isUsingSSL());
        if (remoteConfig != null) {
            serviceNetworkFilter.setServiceNetworks(remoteConfig.getServiceNetworkList());
        }

        // The same filter object is later added as a remote-config listener, so pushed network
        // lists change which callers this dispatcher accepts.
        rpcConnector = new RpcDispatcher(
                "W",
                serviceNetworkFilter,
                SERVER_THREADS.get());
        callHistory = new CallHistory();
        pbrpcServer = new RpcServer(config.getRpcPort(),
                            config.getRpcAddresses(),
                            rpcConnector,
                            config.createSslOptions(),
                            new AdmissionFilter(null),
                            callHistory,
                            "W");

        // Example tags: "service-uuid=<uuid>" and "hostname=<host>". They label metrics served by
        // the raw and Prometheus pages.
        this.serviceTags = new ServiceMetrics(
                "service-uuid=" + config.getUUID().toString(),
                "hostname=" + config.getHostName());
        rpcConnector.registerService(serviceTags);

        // A single thread, so maintenance tasks run one at a time, in the order the
        // PrioritizedExecutor hands them out.
        maintenanceExecutor =
                new PrioritizedExecutor(Executors.newSingleThreadExecutor(
                        new ThreadFactoryBuilder()
                                .setNameFormat("W-mtnce-exec-%d")
                                .setUncaughtExceptionHandler(
                                            ErrorReporter.uncaughtExceptionHandler())
                                .build()),
                        -3);

        // Task pipeline: the rollout factory runs work through TaskExecutor on
        // maintenanceExecutor. TaskManager reports into the TaskStatusPage registered on the
        // status server below and is reached over RPC through MaintenanceServiceImpl.
        TaskExecutor taskExecutor = new TaskExecutor(maintenanceExecutor);
        ReleaseRolloutTaskFactory releaseRolloutTaskFactory =
                new ReleaseRolloutTaskFactory(taskExecutor);
        TaskStatusPage taskHandlerComposite = new TaskStatusPage();
        TaskManager taskManager = new TaskManager(taskHandlerComposite,
                        releaseRolloutTaskFactory);
        rpcConnector.registerService(new MaintenanceServiceImpl(taskManager));

        // This one object is both the client's tracer and a status page, so traced calls show up
        // on the page. It is created with the debug flag.
        RpcClientTracingPage clientTracingPage =
                new RpcClientTracingPage(Logging.isDebug());

        // The availability tracker is the shared one that RpcAvailabilityPage also reads.
        rpcClient = new RpcClientBuilder()
            .setAvailabilityTracker(RpcClientBuilder.sharedAvailabilityTracker())
            .setRegistryTargets(registryServices, config.getHostName())
            .setSslOptions(config.createSslOptions())
            .setRequestTimeoutMs((int) RPC_CLIENT_REQUEST_TIMEOUT.getInMs())
            .setTracer(clientTracingPage)
            .build();

        // Reused in start() to build the registry client that registers this service.
        channelFactory = rpcClient.getChannelFactory();

        // Single-threaded executor on which the remote config subscriber runs. It is the first
        // thing stopped in shutdown().
        subscriptionExecutor = Executors
                .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                        .setNameFormat("W-subs-%d").build());

        // The configuration client retries without limit, so its calls keep retrying rather than
        // failing when the registry is unreachable.
        remoteConfigSubscriber =
                new RemoteConfigSubscriber(
                        config.getUUID().toString(),
                        subscriptionExecutor,
                        new RegistryClientFactory(channelFactory)
                                .newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));
        remoteConfigSubscriber.addListener(serviceNetworkFilter);

        // Registry services are joined with commas, e.g. {"a:1","b:2"} becomes "a:1,b:2".
        managementInterface = new ManagementInterfaceImpl(rpcClient,
                rpcClient.getChannelFactory(), Joiner.on(",")
                        .join(config.getRegistryServices()));

        // createStatusServer reads serviceTags, callHistory, pbrpcServer, rpcConnector and
        // rpcClient, and it sets serviceHandle. All of those must be assigned above this call, or
        // the pages get null.
        statusServer = createStatusServer();
        statusServer.register(clientTracingPage);

        statusServer.register(new JettyStatisticsPage(statisticsHandler, connectionStatistics));
        statusServer.register(taskHandlerComposite);
        this.lifecycleListener = new HealthPage();
        statusServer.register(lifecycleListener);

        // Reporters only start pushing when start() calls their start methods.
        metricsPusher = PeriodicScheduler.create(
                "webconsoleServiceMetricsPusher");
        metricsReporter =
                new ServiceMetricsReporter(config.getHostName(),
                                                  config.getUUID().toString(),
                                                  metricsPusher);
        statsReporter = new HttpStatisticsReporter(metricsPusher,
                                                  statisticsHandler,
                                                  connectionStatistics);
    }

    /**
     * Creates the status server on the http port and address with the configured authentication
     * settings. It registers the index module first and assigns it to serviceHandle, then adds the
     * diagnostic pages. Every page argument read here must already be assigned.
     */
    private StatusServer createStatusServer() {
        StatusServer statusServer = new StatusServer(
                SERVICE_NAME,
                config.getHttpPort(),
                config.getHttpAddress(),
                config.isStatusServerAuthenticationDisabled(),
                config.getHttpAuthenticationToken());


        serviceHandle = new IndexModule("Webconsole",
                                                   config.getUUID(),
                                                   statusServer);
        statusServer.register(serviceHandle);

        statusServer.register(new ThreadStatusPage());
        statusServer.register(new JvmInfoPage());

        statusServer.register(new RawMetricsEndpoint(serviceTags));
        statusServer.register(new PrometheusMetricsPage(serviceTags));

        // Both RPC server pages read the same callHistory and rpcConnector objects that
        // pbrpcServer was built with.
        statusServer.register(new RpcServerPage(callHistory, rpcConnector));
        statusServer.register(new RpcServerConnectionsPage(pbrpcServer));
        statusServer.register(new RpcServerErrorsPage(pbrpcServer));

        statusServer.register(new ServiceConfigPage(config));
        statusServer.register(new EffectiveConstantsPage());
        statusServer.register(new OverriddenConstantsPage());
        statusServer.register(new BufferPoolsPage());
        statusServer.register(
                new CompressionLimits("/log", config,
                        10 * 1024 * 1024, false));

        statusServer.register(new AdmissionControlPage(pbrpcServer));

        statusServer.register(new RpcTargetResolverPage(rpcClient));
        // The same shared tracker the RPC client was built with.
        statusServer.register(new RpcAvailabilityPage(RpcClientBuilder.sharedAvailabilityTracker()));
        statusServer.register(new RpcClientSocketsPage(rpcClient.getSocketPool()));
        return statusServer;
    }

    /**
     * Listeners and clients start before the registry registration, so the service is only
     * advertised once its servers have been started. A BindException from any start propagates to
     * main. markStarted comes last, so the health page reports started only after registration and
     * vendor injection.
     */
    public void start() throws Exception {
        rpcServer.start();
        rpcClient.start();
        rpcConnector.start();
        statusServer.start();
        server.start();
        pbrpcServer.start();
        metricsReporter.start();
        statsReporter.start();
        serviceHandle.start();
        remoteConfigSubscriber.start();

        // buildNetworkEndpoint returns null when no port applies, and that null is passed on
        // unchanged.
        ServiceRegistrar.registerWithEndpoint(
                new RegistryClientFactory(channelFactory).dirRegistryClient(),
                config,
                buildNetworkEndpoint(config),
                false,
                statusServer.getToken());
        // When a vendor name is set, this reads webAppContext, so launchWebConsole must have run
        // before start().
        injectVendorName();
        Logging.logMessage(Logging.LEVEL_INFO,
                           this,
                           "Service startup complete, Webconsole service is now ready.");
        lifecycleListener.markStarted();
    }

    /**
     * Stops components in a fixed order: the subscriber executor first, so no configuration
     * updates arrive during teardown. pbrpcServer's awaitShutdown blocks before metricsPusher and
     * maintenanceExecutor stop. A throw from any step is logged and skips the steps after it.
     * Logging.stop in finally always runs last.
     */
    public void shutdown() {
        try {
            subscriptionExecutor.shutdown();
            serviceHandle.shutdown();
            statsReporter.shutdown();
            server.stop();
            metricsReporter.shutdown();
            statusServer.shutdown();
            rpcConnector.shutdown();
            rpcClient.shutdown();
            rpcServer.shutdown();
            pbrpcServer.shutdown();
            pbrpcServer.awaitShutdown();
            metricsPusher.shutdown();
            maintenanceExecutor.shutdown();
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        } finally {
            Logging.stop();
        }
    }

    /**
     * Mounts the WAR at the root context and wires the handler chain into the Jetty server. This
     * must run before start(), which starts that server.
     */
    public void launchWebConsole(String warPath) {
        webAppContext = new WebAppContext(warPath, "/");
        webAppContext.setPersistTempDirectory(false);

        /*
         * disable directory listing.
         */
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        // The web app reads the management interface from this context attribute.
        webAppContext.setAttribute(MANAGEMENT_INTERFACE_ATTR, managementInterface);

        // Set path for jetty temp directory
        configureTempDirectory(webAppContext);

        // Use a session cookie name that contains the webconsole port
        webAppContext.getSessionHandler().setSessionCookie(JESSIONID_COOKIE_NAME_PREFIX + config.getWebconsolePort());

        // Resulting chain: server, then the optional HTTPS redirect, then statisticsHandler, then
        // webAppContext. The null branch bypasses statistics and puts the web app directly under
        // the server.
        HandlerWrapper connectionStatisticsHandler;
        if (statisticsHandler == null) {
            connectionStatisticsHandler = webAppContext;
        } else {
            // Puts the statistics handler in front of the web app, so request counts shown on
            // JettyStatisticsPage and reported by HttpStatisticsReporter cover it.
            statisticsHandler.insertHandler(webAppContext);
            connectionStatisticsHandler = statisticsHandler;
        }

        // The redirect is installed only when HTTPS is enabled and the redirect flag is set.
        // Otherwise the chain is inserted directly.
        if (config.isHttpsEnabled() && config.isRedirectToHttps()) {
            JettyUtil.insertHandlerWithHttpsRedirect(server, connectionStatisticsHandler);
        } else {
            server.insertHandler(connectionStatisticsHandler);
        }
    }

    /**
     * Process entry point: parses arguments and loads properties, validates them, installs global
     * facilities, then constructs, launches and starts the service. Any throwable ends the process
     * through FatalHandler or ErrorReporter.
     */
    public static void main(String[] args) {
        WebconsoleConfiguration currentConfig = null;
        try {
            ArgumentParser parser = new ArgumentParser();
            ServiceConfigurator serviceConfigurator =
                    new ServiceConfigurator(SERVICE_NAME);
            // Optional -w/--war option whose value is passed to launchWebConsole.
            CommandLineOption warPath = new CommandLineOption(parser);
            warPath.shortName("w").longName("war").description(
                    "path to war file").required(false);
            parser.parse(args);
            ServiceProperties config = serviceConfigurator.load();
            serviceConfigurator.start(config, "webconsole");
            ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.WEBCONSOLE);
            currentConfig =
                    new WebconsoleConfiguration(config);
            // An invalid configuration halts with exit status 1 before any service component is
            // built.
            if (!currentConfig.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR,
                        WebconsoleService.class,
                        "Invalid or incomplete configuration");
                FatalHandler.haltWith(1);
            }
            // Overrides are installed before the service is constructed, where SERVER_THREADS and
            // RPC_CLIENT_REQUEST_TIMEOUT are read.
            GlobalConstants.getInstance()
                    .setOverrideValues(currentConfig.getConstantOverrides());
            TimeSync.startSystemClock();
            BufferPool
                    .initializeBridge(currentConfig.getRdmaConfig());
            HeapDumpHandler.install("webconsole");

            WebconsoleService service = new WebconsoleService(currentConfig);
            // Runs before start() because start() needs the handler chain and webAppContext in
            // place.
            service.launchWebConsole((String) warPath.get());

            service.start();
            // The hook is registered only after start() returns, so a failed start never reaches
            // shutdown() through it.
            Runtime.getRuntime()
                    .addShutdownHook(new ShutdownHookThread(service));
        } catch (Throwable t) {
            // The exception does not say which socket failed, so the message lists all three
            // ports.
            if (t instanceof BindException) {
                Logging.logMessage(Logging.LEVEL_ERROR,
                        WebconsoleService.class,
                        "Could not bind socket to local port %d "
                                + "(webconsole.port) or port %d (rpc.port) or port %d (http.port): %s",
                        currentConfig.getWebconsolePort(),
                        currentConfig.getRpcPort(),
                        currentConfig.getHttpPort(), t);
                FatalHandler.haltWith(1);
            } else {
                ErrorReporter.handleFatal(t);
            }
        }
    }

    /**
     * Picks the Jetty temp directory. It uses the configured path, or the default when that is
     * null or empty, and creates it if missing. Only a directory that exists and is writable is
     * set on the context. Otherwise the context keeps Jetty's own default.
     */
    private void configureTempDirectory(WebAppContext webAppContext) {
        String temporaryDir = config.getJettyTempDir();
        if (Strings.isNullOrEmpty(temporaryDir)) {
            temporaryDir = JETTY_TMP_DIR_DEFAULT;
        }
        File fileDir = new File(temporaryDir);

        // File.mkdir creates only the last path element, so a missing parent directory makes
        // creation fail and the warning is logged.
        if (!fileDir.exists() && !fileDir.mkdir()) {
            Logging.logError(Logging.LEVEL_WARN,
                    WebconsoleService.class,
                    "Creation of temporary jetty directory '" + temporaryDir + "' failed. "
                            + "Possibly no write permissions. "
                            + "Jetty will use its default temporary directory in '/tmp'",
                    null);
        }
        // Checked again because creation may have failed. Then the context's temp directory is
        // left unset.
        if (fileDir.exists()) {
            if (fileDir.canWrite()) {
                webAppContext.setTempDirectory(fileDir);
            } else {
                Logging.logError(Logging.LEVEL_WARN,
                        WebconsoleService.class,
                        "No write permission to directory '" + temporaryDir
                                + "'. Jetty will use its default temporary directory in '/tmp'",
                        null);
            }
        }
    }

    /**
     * Looks in ui.html for the hidden vendor paragraph
     * (<p id="vendor" style="display: none">) and replaces that line with one
     * that contains the configured vendor name.
     */
    private void injectVendorName() {
        // An empty vendor name leaves ui.html untouched.
        if (Strings.isNullOrEmpty(VENDOR_NAME.get())) {
            return;
        }
        String realPath = webAppContext.getServletContext().getRealPath(UI_HTML_PATH);
        if (Strings.isNullOrEmpty(realPath) || !new File(realPath).exists()) {
            Logging.logError(Logging.LEVEL_WARN,
                    WebconsoleService.class,
                    "Could not find 'ui.html' to setup parameters.",
                    null);
            return;
        }
        Path path = Paths.get(realPath);
        try {
            // Example: with vendor name N, a line holding the hidden paragraph becomes exactly the
            // paragraph tag wrapping N. Any other text on that line is dropped. Only the first
            // matching line changes.
            List<String> lines = new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains("<p id=\"vendor\" style=\"display: none\">")) {
                    lines.set(i, "<p id=\"vendor\" style=\"display: none\">" + VENDOR_NAME.get() + "</p>");
                    break;
                }
            }
            // The file is rewritten in UTF-8 even when no line matched.
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logging.logError(Logging.LEVEL_WARN, WebconsoleService.class, "Failed to inject config for UI client.", e);
        }
    }

    /**
     * Build endpoint for the webconsole. Returns null if no port is configured.
     */
    private DIRDATAMODEL$NetworkEndpoint buildNetworkEndpoint(
            WebconsoleConfiguration config) {
        // The protocol follows isHttpsEnabled: the secure port for HTTPS, the plain webconsole
        // port for HTTP.
        DIRDATAMODEL$NetworkEndpoint$Builder builder =
                DIRDATAMODEL$NetworkEndpoint
                        .newBuilder();
        if (config.isHttpsEnabled()) {
            builder.setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTPS);
            // A port of 0 is treated as not configured and leaves the port field unset.
            if (config.getSecurePort() != 0) {
                builder.setPort(config.getSecurePort());
            }
        } else {
            builder.setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP);
            if (config.getWebconsolePort() != 0) {
                builder.setPort(config.getWebconsolePort());
            }
        }

        // Only the first configured address is advertised. It is used when the array is non-empty,
        // its first entry is non-null and it has a non-empty host address.
        if (config.getWebconsoleAddresses() != null
                && config.getWebconsoleAddresses().length > 0
                && config.getWebconsoleAddresses()[0] != null
                && !Strings.isNullOrEmpty(
                config.getWebconsoleAddresses()[0].getHostAddress())) {
            builder.setIpAddress(config.getWebconsoleAddresses()[0].getHostAddress());
        }
        // An unset port reads back as 0. Example: HTTPS enabled with secure port 0 gives port 0,
        // so null is returned even though a protocol was set.
        if (builder.getPort() <= 0) {
            return null;
        } else {
            return builder.build();
        }

    }
}

/*
 * Runs an S3 gateway process. `main` sets up buffer pool bucket sizes, service properties and
 * constant overrides, then builds the service and starts it. The constructor blocks in
 * `loadConfiguration` until the remote configuration passes `checkConfig`. It then wires the RPC
 * client and servers, the Jetty server with its handler chain, the user database chosen by
 * authentication type, the upload and maintenance executors, the main servlet and the status
 * pages. `start()` brings these components up in a fixed order, registers the network endpoint and
 * marks the health page ready last. `shutdown()` stops executors, then servers and clients, and
 * always stops logging.
 */
package com.peldavik.s3;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.authorization.LdapClient;
import com.peldavik.authorization.LdapClient$Encryption;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.VolumeFileSystem;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.client.JniClient;
import com.peldavik.client.DefaultClientHolder;
import com.peldavik.common.access.ServiceNetworkFilter;
import com.peldavik.common.access.UserConfigurationStream;
import com.peldavik.common.cli.ArgumentParser;
import com.peldavik.common.config.RemoteConfigSubscriber;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.S3ProxyConfigReader;
import com.peldavik.common.clients.VolumeService;
import com.peldavik.common.ListenerConfig;
import com.peldavik.common.ServiceConfigurator;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.maintenance.MaintenanceServiceImpl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.instrumentation.metrics.ServiceMetrics;
import com.peldavik.instrumentation.HeartbeatThread;
import com.peldavik.instrumentation.HttpStatisticsReporter;
import com.peldavik.instrumentation.RawMetricsEndpoint;
import com.peldavik.instrumentation.ServiceMetricsReporter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.SslConfig;
import com.peldavik.statuspage.MaintenanceStatusPage;
import com.peldavik.statuspage.JvmInfoPage;
import com.peldavik.statuspage.BridgePage;
import com.peldavik.statuspage.JettyStatisticsPage;
import com.peldavik.statuspage.CompressionLimits;
import com.peldavik.statuspage.PrometheusMetricsPage;
import com.peldavik.statuspage.RpcTargetResolverPage;
import com.peldavik.statuspage.RpcClientTracingPage;
import com.peldavik.statuspage.RpcServerErrorsPage;
import com.peldavik.statuspage.RpcServerConnectionsPage;
import com.peldavik.statuspage.RpcServerPage;
import com.peldavik.statuspage.HealthPage;
import com.peldavik.statuspage.RpcAvailabilityPage;
import com.peldavik.statuspage.RpcClientSocketsPage;
import com.peldavik.statuspage.StatusServer;
import com.peldavik.statuspage.StatusModule;
import com.peldavik.statuspage.ThreadStatusPage;
import com.peldavik.statuspage.IndexModule;
import com.peldavik.statuspage.OverriddenConstantsPage;
import com.peldavik.statuspage.ServiceConfigPage;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Builder;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.transport.RpcTransport;
import com.peldavik.s3.request.BucketRequestRouter;
import com.peldavik.s3.upload.DataSinkFactory;
import com.peldavik.s3.upload.Md5StateFactory;
import com.peldavik.s3.upload.ObjectUploader;
import com.peldavik.s3.handler.upload.OperationHandler;
import com.peldavik.s3.auth.CachingUserDatabase;
import com.peldavik.s3.auth.KeystoneUserDatabase;
import com.peldavik.s3.auth.PasswordFileUserDatabase;
import com.peldavik.s3.auth.SignatureVersionRouter;
import com.peldavik.s3.auth.UserListServlet;
import com.peldavik.s3.auth.UserStore2;
import com.peldavik.s3.auth.LdapUserDirectory;
import com.peldavik.s3.auth.RegistryCredentialDatabase;
import com.peldavik.s3.maintenance.RolloutTaskFactory;
import com.peldavik.s3.servlet.BrowserServlet;
import com.peldavik.s3.servlet.HostnameList;
import com.peldavik.s3.servlet.RequestEventSink;
import com.peldavik.s3.servlet.S3Servlet;

import java.net.BindException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.AsyncRequestLogWriter;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class S3ProxyService {
  /**
   * Applied to the listener in both the secure and the plain branch of the constructor, so both
   * connector kinds parse requests under the same compliance mode.
   */
  public final static HttpCompliance httpCompliance = HttpCompliance.LEGACY;
  // Default buffer size configuration for the S3 service
  private static final int[] bufferPoolSizes = {
      64 + 129, 64 + 129, 64 + 129, 64 + 129, 64 + 129,
      64 + 129, 64 + 129, 64 + 129, 1,
  };
  /**
   * Passed to `ServiceConfigurator` both to load the service properties and to start it in `main`.
   */
  public static final String serviceName = "s3";
  /**
   * Read only when the access log is enabled; the async writer receives this name together with
   * the retention days.
   */
  private static final StringConstant accessLogFilename = new StringConstant("s3.accessLog.filename", "/var/log/contoso/s3-access-yyyy_mm_dd.log");
  private static final StringConstant accessLogFormat = new StringConstant("s3.accessLog.format", "%{remote}a:%{remote}p %{server}a %u %t \"%r\" %s %S %{us}T");
  private static final IntegerConstant accessLogRetainDays = new IntegerConstant("s3.accessLog.retainDays", 7);
  /**
   * Used as the Jetty request buffer size for every listener; the default 72 * 1024 gives 73728
   * bytes.
   */
  private static final IntegerConstant jettyInputBufferSize = new IntegerConstant("s3.jetty.inputBufferSize", 72 * 1024);
  /**
   * Retry behaviour for the tenant, bucket and volume clients handed to `BucketManager`, unlike
   * the interactive and infinite behaviours used for the other registry clients.
   */
  private static final RetryOptions$RetryBehavior retryBehavior = RetryOptions$RetryBehavior.ONCE_PER_TARGET;
  /**
   * Thread count given to the `RpcTransport` that serves incoming RPC requests.
   */
  private static final IntegerConstant serverThreads = new IntegerConstant("s3.server.threads", 1);
  /**
   * The default of 10 seconds becomes 10000 from `getInMs()`. It is cast to int for the RPC client
   * builder and passed as a long to the registry connection.
   */
  private static final TimeConstant rpcRequestTimeout = new TimeConstant("s3.rpcClientRequestTimeout", 10, TimeUnit.SECONDS);

  private final Server server;
  private final RpcClient rpcClient;
  private final ChannelFactory channelFactory;
  /**
   * Built before the RPC client because its availability tracker is fed into the client builder
   * and later shown by `RpcAvailabilityPage`.
   */
  private final UdpRpcService rpcServer;
  private final FileSystemClient registryClient;
  private final JniClient client;
  /**
   * Must be `initialize()`d before `clientFor` is called on it; the constructor keeps that order.
   */
  private final DefaultClientHolder registryConnection;
  private final S3ProxyConfiguration settings;
  /**
   * Shared by every `CachingUserDatabase` that `createUserDatabase` builds. It is assigned before
   * that call because the method reads this field.
   */
  private final PeriodicScheduler defaultExecutor;
  /**
   * Single scheduler shared by the service metrics reporter and the HTTP statistics reporter.
   */
  private final PeriodicScheduler metricsExecutor;
  /**
   * Single-thread scheduler handed to the servlet through `ScheduledTaskRunner`.
   */
  private final ScheduledExecutorService scheduler;
  /**
   * Single-thread scheduler owned by `OperationHandler`. Shutdown stops the handler first and then
   * this scheduler.
   */
  private final ScheduledExecutorService auxScheduler;
  private final ExecutorService uploadExecutor;
  private final ExecutorService maintenanceExecutor;
  /**
   * One thread named S3-subs-N shared by the registry user configuration stream and the remote
   * configuration subscriber, so their callbacks run one at a time.
   */
  private final ScheduledExecutorService subsScheduler;
  private final OperationHandler operationHandler;
  private final ServiceMetrics serviceAttributes;
  private final RpcTransport rpcTransport;
  private final RpcServer pbrpcServer;
  private final StatusServer statusServer;
  /**
   * Not final because `buildStatusServer` assigns it as a side effect rather than the constructor
   * directly.
   */
  private IndexModule gatewayRegistration;
  private final RegistryClientFactory registryClientFactory;
  private final HeartbeatThread heartbeatThread;
  private final ServiceMetricsReporter metricsExporter;
  private final HttpStatisticsReporter statisticsReporter;
  private final RemoteConfigSubscriber serviceDirectory;
  private final UserStore2 userDatabase;
  /**
   * Non-null only for the registry user database authentication type. `start()` checks for null
   * before starting it.
   */
  private final UserConfigurationStream internalUserDatabase;
  private final CallHistory rpcMetrics;
  /**
   * Health page that stays not-ready until the last step of `start()` calls `markReady()`.
   */
  private HealthPage startupTask;

  /**
   * Construction order matters. Later objects take the RPC client's channel factory, `initData`
   * and fields assigned earlier. `buildStatusServer` reads `rpcMetrics`, `rpcTransport`,
   * `pbrpcServer`, `serviceAttributes`, `userDatabase` and `rpcClient`, so all of them must be set
   * before it runs.
   */
  public S3ProxyService(S3ProxyConfiguration config) throws Exception {
    Logging.logMessage(Logging.LEVEL_INFO, this, "S3 service version: %s %s%s", "3.25 (4fbbd59204)", "20250220", "");

    settings = config;

    // Registry targets are validated before they are resolved into the service list used by the
    // RPC client and the registry connection.
    com.peldavik.common.config.RegistryTargets.validate(config);

    // init client channels
    String[] services = com.peldavik.common.config.RegistryTargets.resolve(config.getHostName(), config.getRegistryServices());

    // Uses the same RPC port and addresses as the `RpcServer` built later.
    rpcServer = new UdpRpcService(config.getRpcPort(),
        config.getRpcAddresses(), "S");

    // This one tracing page is both the client's tracer and an extra module passed to
    // `buildStatusServer`, so the page shows the traces this client records.
    RpcClientTracingPage tracePage = new RpcClientTracingPage(Logging.isDebug());
    rpcClient = new RpcClientBuilder()
        .setAvailabilityTracker(rpcServer.getAvailabilityTracker())
        .setRegistryTargets(services, config.getHostName())
        .setSslOptions(config.createSslOptions())
        .setRequestTimeoutMs((int) rpcRequestTimeout.getInMs())
        .setTracer(tracePage)
        .build();
    // This channel factory is reused by the registry client factory, the `ClientFactory` inside
    // `VolumeService` and the configuration subscriber's client factory.
    channelFactory = rpcClient.getChannelFactory();
    registryClientFactory = new RegistryClientFactory(channelFactory);

    heartbeatThread = new HeartbeatThread();

    // May be null. The registry connection then falls back to the default client configuration,
    // and the service networks keep their local configuration.
    REMOTECONFIGURATION$RemoteServiceConfiguration initData = com.peldavik.common.ConfigHelper.fetchRemoteConfiguration(config, DIRTYPES$ServiceOrDeviceType.S3_PROXY);

    // Blocks until the registry returns a configuration that passes `checkConfig`. It mutates
    // `config` in place, so every getter read after this line sees the applied remote values.
    loadConfiguration(config);

    // the maximum form content size follows the maximum content length
    server = new Server();
    // Sets Jetty's limit on form content to `maxContentLength`, whose default is
    // `Integer.MAX_VALUE`.
    server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", S3Limits.maxContentLength.get());

    // One instance shared by the listener, HttpStatisticsReporter and JettyStatisticsPage, so all
    // three report the same connection counters.
    ConnectionStatistics connectionStats = new ConnectionStatistics();

    // With HTTPS configured, both the plain and the secure port are passed together with the
    // server TLS configuration. Otherwise only the plain port is bound.
    if (config.isHttpsConfigured()) {
      ListenerConfig httpConfig = new ListenerConfig(config.getS3Port(),
          config.getS3SecurePort(),
          config.getServerTlsConfig(),
          config.getS3Addresses());

      httpConfig.setConnectionStats(connectionStats);
      httpConfig.setRequestBufferSize(jettyInputBufferSize.get());
      httpConfig.setHttpCompliance(httpCompliance);
      com.peldavik.common.JettyUtil.addSecureConnectors(server, httpConfig);
    } else {
      ListenerConfig httpConfig = new ListenerConfig(config.getS3Port(),
          config.getS3Addresses());

      httpConfig.setConnectionStats(connectionStats);
      httpConfig.setRequestBufferSize(jettyInputBufferSize.get());
      httpConfig.setHttpCompliance(httpCompliance);
      com.peldavik.common.JettyUtil.addConnector(server, httpConfig);
    }

    // With the access log disabled, no request log is installed and the access log constants are
    // never read.
    if (config.isAccessLogEnabled()) {
      AsyncRequestLogWriter asyncRequestLogWriter = new AsyncRequestLogWriter();
      // Appends to an existing log file instead of truncating it on restart.
      asyncRequestLogWriter.setAppend(true);
      asyncRequestLogWriter.setFilename(accessLogFilename.get());
      asyncRequestLogWriter.setRetainDays(accessLogRetainDays.get());

      CustomRequestLog requestLog = new CustomRequestLog(asyncRequestLogWriter, accessLogFormat.get());

      server.setRequestLog(requestLog);
      // Logs the file name and retention as the writer reports them back, not the raw constant
      // values.
      Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "S3 access log active and writing to %s with %d days retention", asyncRequestLogWriter.getFileName(), asyncRequestLogWriter.getRetainDays());
    }

    // The client configuration comes from `initData` when the remote fetch succeeded, and from the
    // protobuf default instance when it returned null.
    registryConnection = new DefaultClientHolder(config.getUUID().toString(),
        DIRTYPES$ServiceOrDeviceType.S3_PROXY, services, config.createSslOptions(),
        rpcRequestTimeout.getInMs(), (initData != null ? initData
        : REMOTECONFIGURATION$RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());

    registryConnection.initialize();
    // Interactive retry behaviour for the file system client that `BucketManager` uses through
    // `VolumeFileSystem`.
    client = registryConnection.clientFor(RetryOptions$RetryBehavior.INTERACTIVE);
    registryClient = new VolumeFileSystem(client);

    // rpc server
    ServiceNetworkFilter networks = new ServiceNetworkFilter(config.getServiceNetworks(), config.isUsingSSL());
    // The remote service network list overrides the locally configured networks at startup. The
    // same filter is later registered as a listener on the configuration subscriber for updates.
    if (initData != null) {
      networks.setServiceNetworks(initData.getServiceNetworkList());
    }
    rpcTransport =  new RpcTransport("S", networks, serverThreads.get());

    // Shared between the RPC server, which records calls into it, and `RpcServerPage`, which
    // displays them.
    rpcMetrics = new CallHistory();
    pbrpcServer = new RpcServer(
        config.getRpcPort(),
        config.getRpcAddresses(),
        rpcTransport,
        config.createSslOptions(),
        new AdmissionFilter(null),
        rpcMetrics,
        "S");

    // Metric labels take the form `key=value`; for example, host "gw1" gives the label
    // "hostname=gw1".
    serviceAttributes = new ServiceMetrics(
        "service-uuid"
            + "=" + config.getUUID().toString(),
        "hostname"
             + "=" + config.getHostName());
    rpcTransport.registerService(serviceAttributes);

    // set servlet handlers - the StatisticsHandler is the outermost
    SessionHandler sessionHandler = new SessionHandler();
    ServletHandler servletHandler = new ServletHandler();
    // Builds the chain Statistics, then Session, then Servlet, so the statistics handler counts
    // every request, including redirected ones.
    sessionHandler.insertHandler(servletHandler);
    StatisticsHandler statisticsHandler = new StatisticsHandler();
    statisticsHandler.insertHandler(sessionHandler);
    // The HTTPS redirect wrapper is used only when HTTPS is configured and redirects are enabled.
    // Otherwise the statistics handler is installed directly.
    if (config.isHttpsConfigured() && config.isRedirectToHttps()) {
      com.peldavik.common.JettyUtil.insertHandlerWithHttpsRedirect(server, statisticsHandler);
    } else {
      server.insertHandler(statisticsHandler);
    }

    // Registered further below as a configuration listener, so the accepted hostnames can change
    // after this startup log line is written.
    HostnameList hostnameList = new HostnameList(config.getHostnames());
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "The S3 Gateway accepts the following hostnames in the specified order: %s. "
        + "Please make sure that your clients are using one of these hostnames, otherwise authentication will fail.",
        Joiner.on(",").join(hostnameList.getHostnames()));

    // All three registry clients use the per-target retry behaviour. The last flag is passed
    // straight from the configuration.
    BucketManager bucketManager = new BucketManager(registryClient,
        registryClientFactory.newTenantClient(retryBehavior),
        registryClientFactory.newDirBucketsClient(retryBehavior),
        new VolumeService(
            registryClientFactory.newDirVolumesClient(retryBehavior),
            new ClientFactory(channelFactory),
            retryBehavior),
        config.isExclusiveVolumeBucketOnly());

    // Failures on this thread go to the shared uncaught exception handler instead of being lost
    // silently.
    subsScheduler = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler()).setNameFormat("S3-subs-%d").build());

    // Only the registry user database needs a live user configuration stream; every other type
    // leaves the field null.
    if (config.getAuthenticationType() == GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.REGISTRY_USER_DATABASE) {
      internalUserDatabase = new UserConfigurationStream(config.getUUID().toString(),
          subsScheduler, registryClientFactory.newUserMgmtClient(RetryOptions$RetryBehavior.INFINITELY));
    } else {
      internalUserDatabase = null;
    }

    // Must be created before `createUserDatabase` runs, because the caching wrappers capture this
    // executor.
    defaultExecutor = PeriodicScheduler.create("DefaultS3Executor");
    userDatabase = createUserDatabase(config, registryClientFactory, internalUserDatabase);

    metricsExecutor = PeriodicScheduler.create("MetricsExportExecutor");
    metricsExporter = new ServiceMetricsReporter(config.getHostName(),
        config.getUUID().toString(), metricsExecutor);
    // Reads the same statistics handler and `ConnectionStatistics` instance that
    // `JettyStatisticsPage` displays.
    statisticsReporter = new HttpStatisticsReporter(metricsExecutor, statisticsHandler, connectionStats);

    // Infinite retry, so the subscription keeps trying while the registry is unreachable instead
    // of failing.
    serviceDirectory = new RemoteConfigSubscriber(config.getUUID().toString(),
        subsScheduler, new RegistryClientFactory(channelFactory).newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));
    serviceDirectory.addListener(networks);
    serviceDirectory.addListener(hostnameList);

    // One sink shared by the region integration module and the main servlet.
    RequestEventSink sink = new RequestEventSink();
    com.peldavik.s3.servlet.RegionIntegration regionIntegration = new com.peldavik.s3.servlet.RegionIntegration(sink);

    scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler()).build());
    // Pool size comes from `S3Limits.uploadThreads`, by default twice the number of available
    // cores.
    uploadExecutor = Executors.newFixedThreadPool(S3Limits.uploadThreads.get(),
        new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler()).build());
    // The data sink factory and the MD5 state factory both submit work to the same upload pool.
    final ObjectUploader uploader = new ObjectUploader(new DataSinkFactory(uploadExecutor), new Md5StateFactory(uploadExecutor));
    auxScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler()).build());
    operationHandler = new OperationHandler(bucketManager, uploader, auxScheduler);
    // Maintenance tasks run on a single thread named S3-mtnce-exec-N, wrapped in a
    // `PrioritizedExecutor`.
    maintenanceExecutor = new PrioritizedExecutor(Executors.newSingleThreadExecutor(
        new ThreadFactoryBuilder().setNameFormat("S3-mtnce-exec-%d").setUncaughtExceptionHandler(
            ErrorReporter.uncaughtExceptionHandler()).build()),
        -3);
    // Chain from executor to task executor to rollout task factory to task manager. The manager
    // reports to the maintenance status page and is exposed through the maintenance RPC service.
    TaskExecutor maintenanceTaskExecutor = new TaskExecutor(maintenanceExecutor);
    RolloutTaskFactory rolloutTasks = new RolloutTaskFactory(maintenanceTaskExecutor);
    MaintenanceStatusPage statusModule = new MaintenanceStatusPage();
    TaskManager taskManager = new TaskManager(statusModule, rolloutTasks);
    rpcTransport.registerService(new MaintenanceServiceImpl(taskManager));

    // Stays null unless a browser bucket name is configured, and the servlet receives it as given.
    BrowserServlet browserServlet = null;
    if (!Strings.isNullOrEmpty(config.getBrowserBucketName())) {
      browserServlet = new BrowserServlet(config.getBrowserBucketName());
      // With bucket name "b" and hostnames h1 and h2, the joiner yields "h1,b.h2". The prefix then
      // makes it "b.h1,b.h2", one browser address per hostname.
      Logging.logMessage(Logging.LEVEL_INFO, this, "S3 browser with browser bucket name is accessible on %s.",
          config.getBrowserBucketName() + "." + Joiner.on("," + config.getBrowserBucketName() + ".").join(hostnameList.getHostnames()));
    }

    // Request signatures are checked against the user database chosen by `createUserDatabase`.
    SignatureVersionRouter signatureRouter = new SignatureVersionRouter(userDatabase);
    BucketRequestRouter bucketRequestHandler = new BucketRequestRouter(bucketManager, uploader);
    S3Servlet mainServlet = new S3Servlet(signatureRouter, bucketRequestHandler, hostnameList, new com.peldavik.s3.servlet.ScheduledTaskRunner(scheduler), browserServlet, sink);

    ServletHolder servletHolder = new ServletHolder(mainServlet);
    // Async support must be enabled on the holder for the servlet to use asynchronous request
    // processing.
    servletHolder.setAsyncSupported(true);
    // The "/" mapping sends every request path to the main S3 servlet.
    servletHandler.addServletWithMapping(servletHolder, "/");

    // prepare the status server and some status pages
    statusServer = buildStatusServer(tracePage);
    if (regionIntegration != null) {
      statusServer.registerModule(regionIntegration);
    }
    // Shows the same handler and connection counters that the statistics reporter exports.
    statusServer.registerModule(new JettyStatisticsPage(statisticsHandler, connectionStats));
    statusServer.registerModule(statusModule);

    statusServer.registerModule(new BridgePage());

    // Registered while still not ready; `start()` marks it ready after everything else is up.
    startupTask = new HealthPage();

    statusServer.registerModule(startupTask);

    com.peldavik.client.ClientLibrary.initialize();
  }

  @SneakyThrows
  private static void loadConfiguration(S3ProxyConfiguration config) {
    // Declared outside the loop so the finally block can reach the client of the current attempt.
    RpcClient loader = null;

    // Retries until `checkConfig` passes. Both the incomplete-configuration case and any thrown
    // error wait 10 seconds before the next attempt.
    while (true) {
      try {
        Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class,
            "Loading configuration from the Contoso Registry %s ...",
            Arrays.toString(config.getRegistryServices()));

        // Each attempt builds a fresh RPC client just for loading configuration.
        loader = com.peldavik.common.ConfigHelper.createRpcClient(config);

        S3ProxyConfigReader reader = new S3ProxyConfigReader(
            new RegistryClientFactory(loader.getChannelFactory()).newConfigurationClient(RetryOptions$RetryBehavior.INFINITELY));
        // Applies the registry's S3 proxy settings onto the caller's configuration object.
        config.applyConfig(reader.getS3ProxyConfig());

        if (config.checkConfig()) {
          // The finally block still runs on this return, so the loader client is shut down on
          // success as well.
          return;
        }
        Logging.logMessage(Logging.LEVEL_WARN, S3ProxyService.class, "Configuration is missing mandatory parameters, reloading from the Contoso Registry in 10 seconds");
        Thread.sleep(10_000);
      } catch (Throwable e) {
        Logging.logMessage(Logging.LEVEL_WARN, S3ProxyService.class,
            "Configuration has an error (%s), reloading from the Contoso Registry in 10 seconds", e);
        Thread.sleep(10_000);
      } finally {
        // The loader is shut down after every attempt, whether it succeeded, found missing
        // parameters or threw.
        if (loader != null) {
          loader.shutdown();
        }
      }
    }
  }

  /**
   * Builds the status HTTP server and registers the standard pages first, then the extra modules
   * in argument order. It also assigns `gatewayRegistration`, which `start()` and `shutdown()`
   * use.
   */
  private StatusServer buildStatusServer(StatusModule... additionalModules) {
    StatusServer server = new StatusServer("OSS", settings.getHttpPort(),
        settings.getHttpAddress(), settings.isStatusServerAuthenticationDisabled(), settings.getHttpAuthenticationToken());

    // The index module knows the status server it belongs to and is started separately in
    // `start()`.
    gatewayRegistration = new IndexModule("S3 Gateway", settings.getUUID(), server);
    server.registerModule(gatewayRegistration);

    // Standard pages
    server.registerModule(new ThreadStatusPage());
    server.registerModule(new JvmInfoPage());
    // The raw and Prometheus endpoints both read the same service metrics object registered with
    // the RPC transport.
    server.registerModule(new RawMetricsEndpoint(serviceAttributes));
    server.registerModule(new PrometheusMetricsPage(serviceAttributes));

    server.registerModule(new RpcServerPage(rpcMetrics, rpcTransport));
    server.registerModule(new RpcServerConnectionsPage(pbrpcServer));
    server.registerModule(new RpcServerErrorsPage(pbrpcServer));

    server.registerModule(new ServiceConfigPage(settings));
    server.registerModule(new com.peldavik.statuspage.StatusOverviewPage());
    server.registerModule(new OverriddenConstantsPage());

    // Lists users from `userDatabase`, which must already be assigned when this method runs.
    server.registerModule(new UserListServlet(userDatabase));

    // log pages
    server.registerModule(new com.peldavik.statuspage.LogLevelPage());
    // The limit argument is 10 * 1024 * 1024, which is 10485760 bytes.
    server.registerModule(new CompressionLimits("/log", settings, 10 * 1024 * 1024, false));
    server.registerModule(new com.peldavik.statuspage.RpcRequestLogPage(pbrpcServer));

    // RPC client
    server.registerModule(new RpcTargetResolverPage(rpcClient));
    server.registerModule(new RpcAvailabilityPage(rpcServer.getAvailabilityTracker()));
    server.registerModule(new RpcClientSocketsPage(rpcClient.getSocketPool()));

    // Extra modules go last, so they follow the standard pages in registration order.
    for (StatusModule module : additionalModules) {
      server.registerModule(module);
    }
    return server;
  }

  /**
   * Start order matters. The internal user stream starts before the user database that wraps it.
   * The RPC client and transport start before the HTTP server. Endpoint registration and the
   * configuration subscriber come after all servers are up, and the health page turns ready last.
   */
  public void start() throws Exception {
    // Null unless the registry user database is configured.
    if (internalUserDatabase != null) {
      internalUserDatabase.start();
    }
    rpcServer.start();
    rpcClient.start();
    rpcTransport.start();
    statusServer.start();
    userDatabase.start();
    server.start();
    pbrpcServer.start();
    heartbeatThread.start();
    metricsExporter.start();
    statisticsReporter.start();
    gatewayRegistration.start();

    // Registers the status server token and the endpoint from `buildNetworkEndpoint`, which is
    // null when no valid port is configured.
    com.peldavik.registry.client.ServiceRegistrar.registerWithEndpoint(registryClientFactory.getRegistryClient(),
        settings, buildNetworkEndpoint(settings),
        false, statusServer.getToken());

    // Started after registration, so network and hostname updates begin flowing once the service
    // is registered.
    serviceDirectory.start();

    Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, S3 gateway service is now ready.");

    // Reached only if every earlier step completed without throwing.
    startupTask.markReady();
  }

  /**
   * Steps run in sequence. The first one to throw skips the rest, the error is logged, and logging
   * is stopped in every case.
   */
  public void shutdown() {
    try {
      // Stopping the subscription scheduler first ends configuration callbacks before the
      // components they update are stopped.
      subsScheduler.shutdown();
      // The operation handler is stopped before its auxiliary scheduler is shut down.
      operationHandler.stop();

      auxScheduler.shutdown();
      scheduler.shutdown();
      defaultExecutor.shutdown();
      uploadExecutor.shutdown();
      maintenanceExecutor.shutdown();

      gatewayRegistration.shutdown();
      statisticsReporter.shutdown();
      // Jetty stops after the statistics reporter, so the reporter no longer reads handler
      // counters while the server winds down.
      server.stop();
      metricsExporter.shutdown();
      // The heartbeat thread is only interrupted; this method does not wait for it to finish.
      heartbeatThread.interrupt();
      metricsExecutor.shutdown();
      statusServer.shutdown();
      rpcTransport.shutdown();
      registryConnection.shutdown();
      rpcClient.shutdown();
      rpcServer.shutdown();
      pbrpcServer.shutdown();
      // Blocks until the RPC server has fully stopped, before logging is stopped.
      pbrpcServer.awaitShutdown();
    } catch (Throwable e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e);
    } finally {
      Logging.stop();
    }
  }

  /**
   * Buffer pool bucket sizes must be configured before anything allocates buffers. Constant
   * overrides must be applied before the service is constructed, so constants read through `get()`
   * there see the overridden values.
   */
  public static void main(String[] args) {
    // Install the bucket sizes for the buffer pool
    assert com.peldavik.foundation.buffer.PooledBufferPool.DEFAULT_BUCKET_SIZES.length == bufferPoolSizes.length;
    BufferPool.configure(com.peldavik.foundation.buffer.PooledBufferPool.DEFAULT_BUCKET_SIZES, bufferPoolSizes);

    S3ProxyConfiguration config = null;
    try {
      ArgumentParser cmdLineOptions = new ArgumentParser();
      ServiceConfigurator serviceCfg = new ServiceConfigurator(serviceName);
      cmdLineOptions.parse(args);
      ServiceProperties serviceProperties = serviceCfg.load();
      serviceCfg.start(serviceProperties,  serviceName);
      com.peldavik.common.ServiceIdentity.setServiceType(DIRTYPES$ServiceOrDeviceType.S3_PROXY);

      config = new S3ProxyConfiguration(serviceProperties);
      // Overrides come from the service properties and replace the defaults of named constants
      // such as those in `S3Limits`.
      GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
      TimeSync.startSystemClock();
      // Uses the RDMA settings from the configuration to set up the buffer pool's bridge.
      BufferPool.initializeBridge(config.getRdmaConfig());

      S3ProxyService service = new S3ProxyService(config);

      service.start();

      // Installed only after a successful start, so a failed startup registers no shutdown hook.
      Runtime.getRuntime().addShutdownHook(new S3ProxyShutdownHook(service));
    } catch (Throwable e) {
      // Ensure that the error is logged.
      Logging.start();

      // A bind failure is reported with all four configured ports; any other error goes to the
      // fatal error handler.
      if (e instanceof BindException) {
        Logging.logMessage(Logging.LEVEL_ERROR, S3ProxyService.class,
            "could not bind socket to local port %d (s3.port) or port %d (rpc.port) or port %d (http.port) or port %d (s3.secure.port): %s",
            config.getS3Port(), config.getRpcPort(), config.getHttpPort(), config.getS3SecurePort(), e);
      } else {
        ErrorReporter.handleFatal(e);
      }
    }
  }

  /**
   * Picks the user database by authentication type. Keystone, LDAP and password-file databases are
   * wrapped in `CachingUserDatabase` on the default executor. The registry type wraps the internal
   * stream directly, without caching.
   */
  private UserStore2 createUserDatabase(S3ProxyConfiguration config,
      RegistryClientFactory registryClientFactory, UserConfigurationStream internalDatabase) throws Exception {
    if (config.getAuthenticationType() == GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.KEYSTONE) {
      // An SSL context exists only when Keystone TLS is configured; otherwise it stays null.
      final SSLContext sslContext = config.isKeystoneTlsConfigured() ?
          config.getKeystoneTlsConfig().getSslContext() : null;
      assert (!config.isKeystoneTlsEnabled() && sslContext == null)
          || !config.getKeystoneHost().toLowerCase().startsWith("http://") : "Invalid protocol (HTTP) specified for a secure connection.";

      final boolean isHttps = config.isKeystoneTlsEnabled()
          || sslContext != null
          || config.getKeystoneHost().toLowerCase().startsWith("https://");
      final HttpClient httpClient = isHttps ?
          new HttpClient(com.peldavik.common.JettyUtil.createSslContextFactory(sslContext))
          : new HttpClient();
      // The Jetty HTTP client is started here, before the Keystone client is created with it.
      httpClient.start();

      KeystoneUserDatabase keystoneDatabase = new KeystoneUserDatabase(
          new KeystoneClient(httpClient,
            config.getKeystoneHost(), config.getKeystoneUser(),
            config.getKeystonePassword(), config.getKeystoneProject(), isHttps),
          config.isKeystoneAlternativeMapping());
      Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using Keystone-based user database located at %s", config.getKeystoneHost());
      return new CachingUserDatabase(defaultExecutor, keystoneDatabase);
    }

    else if (config.getAuthenticationType() == GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.LDAP) {
      SslConfig ldapTlsConfig = config.getLdapTlsConfig();
      // Encryption is derived from the connection security setting, the LDAP URL, the use-SSL flag
      // and whether an LDAP TLS configuration is present.
      LdapClient$Encryption encryption = S3ProxyConfiguration.toLdapEncryption(config.getConnectionSecurity(),
          config.getLdapUrl(), config.isLdapUseSsl(), ldapTlsConfig != null);

      LdapClient ldapClient = new LdapClient(config.getLdapUrl(), config.getLdapBaseDn(),
          config.getLdapBindUserDn(), config.getLdapBindUserSecret(),
          config.getLdapUserRdnAttributeName(), config.isLdapReferralFollow(),
          encryption, ldapTlsConfig);
      LdapUserDirectory ldapDatabase = new LdapUserDirectory(ldapClient, config.getGroupSearch(),
          config.getGroupRdns(), config.getUserObjectClass(), config.getUidAttribute(),
          config.getEmailAttribute(), config.getAccessKeyObjectClass(),
          config.getAccessKeyIdAttribute(), config.getAccessKeySecretAttribute(),
          config.getAccessKeyMemberUidAttribute(), config.getAccessKeyExpirationAttribute(),
          config.getAccessKeyTenantAttribute());
      Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using LDAP user database located at %s", config.getLdapUrl());
      return new CachingUserDatabase(defaultExecutor, ldapDatabase);
    }

    else if (config.getAuthenticationType() == GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.PASSWORD_FILE) {
      PasswordFileUserDatabase passwordFileDatabase = new PasswordFileUserDatabase(
          config.getS3Passwd());
      Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class,
          "Service is using file-based user database located at %s", config.getS3Passwd());
      return new CachingUserDatabase(defaultExecutor, passwordFileDatabase);
    }

    else {
      // Under assertions, every type other than the three above must be the registry user
      // database, and its stream must have been created in the constructor.
      assert config.getAuthenticationType() == GLOBALCONFIGURATION$SystemConfiguration$S3ProxyConfig$AuthenticationType.REGISTRY_USER_DATABASE;
      assert internalDatabase != null;

      Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using Contoso's built-in user database");
      return new RegistryCredentialDatabase(internalDatabase);
    }
  }

  /**
   * The protocol follows whether HTTPS is configured, and the port is taken from the secure or the
   * plain port accordingly. The first S3 address supplies the IP when present. The result is null
   * when no positive port was set.
   */
  private DIRDATAMODEL$NetworkEndpoint buildNetworkEndpoint(S3ProxyConfiguration settings) {
    DIRDATAMODEL$NetworkEndpoint$Builder endpoint = DIRDATAMODEL$NetworkEndpoint.newBuilder();

    if (settings.isHttpsConfigured()) {
      endpoint.setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTPS);
      // A zero port is left unset, so the builder's port stays 0 and the method returns null.
      if (settings.getS3SecurePort() != 0) {
        endpoint.setPort(settings.getS3SecurePort());
      }
    } else {
      endpoint.setProtocol(DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP);
      if (settings.getS3Port() != 0) {
        endpoint.setPort(settings.getS3Port());
      }
    }

    // Use the first configured S3 address as the endpoint's IP address, if there is one
    if (settings.getS3Addresses() != null && settings.getS3Addresses().length > 0
        && settings.getS3Addresses()[0] != null) {
      // A blank host address leaves the IP address unset on the endpoint.
      if (!Strings.isNullOrEmpty(settings.getS3Addresses()[0].getHostAddress())) {
        endpoint.setIpAddress(settings.getS3Addresses()[0].getHostAddress());
      }
    }
    // Without a valid port there is no endpoint
    if (endpoint.getPort() <= 0) {
      return null;
    } else {
      return endpoint.build();
    }
  }

}

/*
 * Assembles and runs the registry process: one object owns the worker threads, the RPC service
 * endpoints, the table-backed stores and the services that serve them. The constructor creates the
 * executors and endpoints and registers the endpoints with the RPC server, but leaves them without
 * implementations. initialize then builds the stores and listeners in dependency order and binds
 * each implementation at the very end. For an instance built from settings, start runs initialize
 * and only then starts the RPC and status servers and marks the store primary; shutdown undoes
 * this. registryStore is the hub most listeners attach to, and eventExecutor is the single thread
 * most streams share.
 */
package com.peldavik.registry;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.access.AccessController;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.cache.builder.CacheSettings;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClient;
import com.peldavik.common.clients.VolumeClient;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.common.networktest.PingService;
import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.util.DefaultProvider;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.concurrent.PrioritizedScheduledExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.MaintenanceServiceImpl;
import com.peldavik.maintenance.MaintenanceServiceImpl2;
import com.peldavik.maintenance.RegistryTaskFactory;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.maintenance.DeviceModeSwitch;
import com.peldavik.healthmanager.MaintenanceTaskValidator;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.maintenance.health.HealthNotifier;
import com.peldavik.maintenance.health.SnapshotPoller;
import com.peldavik.healthmanager.VolumeClientCache;
import com.peldavik.healthmanager.maintenance.RegistryPolicy;
import com.peldavik.d.model.DeviceDefaults;
import com.peldavik.devicehealth.DeviceHealthManager;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemStateFactory;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.VolumePolicyUpdateTrigger;
import com.peldavik.alerts.AlertStore;
import com.peldavik.alert.SensorRegistry;
import com.peldavik.alert.SensorsPage;
import com.peldavik.monitoring.alerts.AlertRuleRegistry;
import com.peldavik.monitoring.alerts.AlertRuleService;
import com.peldavik.monitoring.alerts.RulesPage;
import com.peldavik.proto.AUTOMATIONServiceSkeleton$Declaration;
import com.peldavik.common.config.PlacementConfig;
import com.peldavik.monitoring.export.DeviceStateExporter;
import com.peldavik.monitoring.export.VolumeInfoExporter;
import com.peldavik.monitoring.notification.NotificationContext;
import com.peldavik.monitoring.notification.Notifier;
import com.peldavik.statuspage.HealthManagerPage;
import com.peldavik.statuspage.NetworkTestStatusPage;
import com.peldavik.statuspage.QueueStatusPage;
import com.peldavik.statuspage.StatusPageSink;
import com.peldavik.statuspage.StatusServer;
import com.peldavik.statuspage.SystemStatusPage;
import com.peldavik.statuspage.TaskHistoryPage;
import com.peldavik.statuspage.TaskStatusPage;
import com.peldavik.proto.ACCOUNTINGServiceSkeleton$Declaration;
import com.peldavik.proto.CERTIFICATEServiceSkeleton$Declaration;
import com.peldavik.proto.CONFIGURATIONServiceSkeleton$Declaration;
import com.peldavik.proto.DIRBUCKETSServiceSkeleton$Declaration;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.DIRREGISTRYServiceSkeleton$Declaration;
import com.peldavik.proto.DIRVOLUMESServiceSkeleton$Declaration;
import com.peldavik.proto.FEDERATIONServiceSkeleton$Declaration;
import com.peldavik.proto.HEALTHMANAGERServiceSkeleton$Declaration;
import com.peldavik.proto.KEYSTOREServiceSkeleton$Declaration;
import com.peldavik.proto.LABELServiceSkeleton$Declaration;
import com.peldavik.proto.MAINTENANCEAPIServiceSkeleton$Declaration;
import com.peldavik.proto.MAINTENANCEServiceSkeleton$Declaration;
import com.peldavik.proto.NETWORKTESTMGMTServiceSkeleton$Declaration;
import com.peldavik.proto.NETWORKTESTPINGServiceSkeleton$Declaration;
import com.peldavik.proto.NOTIFICATIONSServiceSkeleton$Declaration;
import com.peldavik.proto.POLICIESServiceSkeleton$Declaration;
import com.peldavik.proto.QUOTAServiceSkeleton$Declaration;
import com.peldavik.proto.REGISTRYDATABASEServiceSkeleton$Declaration;
import com.peldavik.proto.REGISTRYRESOLVERServiceSkeleton$Declaration;
import com.peldavik.proto.SHAREDSECRETServiceSkeleton$Declaration;
import com.peldavik.proto.TENANTServiceSkeleton$Declaration;
import com.peldavik.proto.USERMGMTServiceSkeleton$Declaration;
import com.peldavik.proto.VIRTUALIPServiceSkeleton$Declaration;
import com.peldavik.registry.accounting.AccountingCollector;
import com.peldavik.registry.audit.AuditLogStore;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.registry.database.cache.QuotaDatabase;
import com.peldavik.registry.database.cache.QuotaPoolContext;
import com.peldavik.registry.database.cache.SubjectCache;
import com.peldavik.registry.database.cache.UsageRecordCache;
import com.peldavik.registry.database.cache.VolumeUsagePage;
import com.peldavik.registry.database.dao.CertificateStore;
import com.peldavik.registry.database.dao.ClusterConfig;
import com.peldavik.registry.database.dao.ConfigTableSource;
import com.peldavik.registry.database.dao.KeyStoreDatabase;
import com.peldavik.registry.database.dao.LabelStore;
import com.peldavik.registry.database.dao.LeaseDatabase;
import com.peldavik.registry.database.dao.NotificationRuleStore;
import com.peldavik.registry.database.dao.PolicyLookup;
import com.peldavik.registry.database.dao.QuotaPoolDao;
import com.peldavik.registry.database.dao.EndpointStore;
import com.peldavik.registry.database.dao.RuleDao;
import com.peldavik.registry.database.dao.SecretStore;
import com.peldavik.registry.database.dao.ServiceDatabase;
import com.peldavik.registry.database.dao.TenantManager;
import com.peldavik.registry.database.dao.UserConfigurationDao;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.registry.database.dao.DeviceRegistry;
import com.peldavik.registry.database.maintenance.MaintenanceScheduler;
import com.peldavik.registry.database.maintenance.StopTaskHandler;
import com.peldavik.registry.database.maintenance.TaskScheduler;
import com.peldavik.maintenance.scheduling.TaskHistory;
import com.peldavik.registry.database.maintenance.StartTaskHandler;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.registry.database.maintenance.UpdateTaskHandler;
import com.peldavik.registry.database.maintenance.tasks.client.LocalServiceClient;
import com.peldavik.registry.database.maintenance.tasks.client.TaskDispatchPool;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseChangeStreamer;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.RegistryDatabase2;
import com.peldavik.registry.database.TableDatabase;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.config.NetworkConfig;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.failover.FailoverState;
import com.peldavik.registry.keystore.KeyManager;
import com.peldavik.registry.placement.DeviceSelector;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.placement.PlacementStatusPage;
import com.peldavik.registry.placement.scoring.DeviceScorers;
import com.peldavik.registry.policies.PolicyPresetProvider;
import com.peldavik.registry.policies.PolicyRuleManager;
import com.peldavik.registry.policies.PolicyRuleStreamer;
import com.peldavik.registry.policies.ServiceCounts;
import com.peldavik.registry.policies.AutoPoliciesPage;
import com.peldavik.registry.quota.QuotaEnforcer;
import com.peldavik.registry.quota.QuotaNotifier;
import com.peldavik.registry.secret.SharedSecretService;
import com.peldavik.registry.service.AccountingService;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.registry.service.BucketService;
import com.peldavik.registry.service.CertificateService;
import com.peldavik.registry.service.ConfigurationServiceImpl;
import com.peldavik.registry.service.FederationService;
import com.peldavik.registry.service.HealthManagerService;
import com.peldavik.registry.service.KeystoreService;
import com.peldavik.registry.service.LabelServiceImpl;
import com.peldavik.registry.service.NetworkTestService;
import com.peldavik.registry.service.PolicyRuleHandler;
import com.peldavik.registry.service.QuotaServiceImpl;
import com.peldavik.registry.service.ReplicaSetService;
import com.peldavik.registry.service.TimeSourceService;
import com.peldavik.statuspage.RpcClientSocketsPage;
import com.peldavik.registry.service.ServiceHealthMonitor;
import com.peldavik.registry.service.StorageDeviceInfoCollector;
import com.peldavik.registry.service.VolumeServiceImpl;
import com.peldavik.registry.service.VolumeUsageInfoProvider;
import com.peldavik.registry.service.NotificationRuleHandler;
import com.peldavik.registry.service.QuotaManager;
import com.peldavik.registry.service.QuotaStatusPage;
import com.peldavik.registry.service.RegistryDatabaseService;
import com.peldavik.registry.service.ResolverService;
import com.peldavik.registry.service.TenantService;
import com.peldavik.registry.service.UserManagementService;
import com.peldavik.registry.service.VirtualIpService;
import com.peldavik.registry.service.DeviceRegistryService;
import com.peldavik.registry.auth.UserAuthenticator;
import com.peldavik.registry.auth.UserModulePage;
import com.peldavik.registry.streaming.DeviceStateStream;
import com.peldavik.registry.streaming.DynamicDevicePublisher;
import com.peldavik.registry.streaming.LabelStream;
import com.peldavik.registry.streaming.QuotaEnforcementStream;
import com.peldavik.registry.streaming.SystemConfigStream;
import com.peldavik.registry.streaming.TenantStream;
import com.peldavik.registry.streaming.UserStream;
import com.peldavik.registry.streaming.VolumeInfoStream;
import com.peldavik.registry.streaming.VolumeMappingService;
import com.peldavik.registry.resolver.EndpointSelector;
import com.peldavik.registry.resolver.LocalResolver;
import com.peldavik.registry.resolver.RegistryResolver;
import com.peldavik.registry.volume.VolumeCreator;
import com.peldavik.registry.volume.VolumeNameValidator;
import com.peldavik.registry.volume.VolumeRenamer;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.foundation.pbrpc.server.RpcServer;

import com.peldavik.registry.database.definition.DefaultTenantMigration;
import com.peldavik.registry.database.definition.RegistryDatabaseDefinition;
import com.peldavik.registry.database.definition.SchemaMigrationRunner;
import com.peldavik.registry.database.definition.TenantIdMigration;
import com.peldavik.replication.config.GlobalConfigurationService;
import java.io.IOException;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class holding all services and other core components.
 */
public class RegistryServer2 implements Database {

    /**
     * Read once with get() when the constructor registers the resolver endpoint. Only the
     * resolver, user management, maintenance API and health manager endpoints are registered with
     * an explicit worker count; the others use the server's own default.
     */
    private static final IntegerConstant resolverWorkers = new IntegerConstant(
            "registry.resolver.workers", 5);
    /**
     * Default of one worker for the user management endpoint; the key string is used exactly as
     * written.
     */
    private static final IntegerConstant userManagementWorkers = new IntegerConstant(
            "registry.userMangement.workers", 1);

    /**
     * Worker count for the maintenance API endpoint, read at registration time in the constructor.
     */
    private static final IntegerConstant maintenanceApiWorkers = new IntegerConstant(
            "registry.maintenanceApi.workers", 1);

    /**
     * Worker count for the health manager endpoint, read at registration time in the constructor.
     */
    private static final IntegerConstant healthManagerWorkers = new IntegerConstant(
            "registry.healthManagerApi.workers", 1);

    /**
     * Used as both the initial delay and the repeat interval when initialize schedules
     * DeviceStatePublisherTask. With the 30-second default, the first run comes 30 s after
     * initialize and then every 30 s after that.
     */
    private static final TimeConstant deviceStatePublisherPeriod = new TimeConstant(
            "registry.deviceStatePublisherPeriod", 30L, TimeUnit.SECONDS);

    /**
     * Single-thread scheduled executor wrapped for priorities; it is handed only to
     * MaintenanceScheduler.
     */
    private final ScheduledExecutorService taskExecutor;
    /**
     * Single-thread executor wrapped for priorities; TaskExecutor runs the registry's own
     * maintenance tasks on it.
     */
    private final ExecutorService maintenanceExecutor;
    /**
     * Thread that AccountingCollector gets through SystemStateFactory.
     */
    private final ScheduledExecutorService accountingExecutor;
    /**
     * Thread on which QuotaEnforcer does its work.
     */
    private final ScheduledExecutorService quotaExecutor;
    /**
     * The one unwrapped event thread. The label, system config, device, volume, tenant, user,
     * quota and policy streams share it, as do CertificateService, NetworkTestService and
     * VirtualIpService. Because it has a single thread, their queued events run one after another
     * in submission order.
     */
    private final ExecutorService eventExecutor;
    /**
     * Shared by DeviceStateExporter, VolumeInfoExporter and the metric source's fetch rounds.
     */
    private final ScheduledExecutorService infoExportExecutor;

    /**
     * Second executor of VirtualIpService, kept apart from the shared event thread.
     */
    private final ScheduledExecutorService virtualIpBalanceExecutor;

    /**
     * Created in the constructor so it can be a registryStore listener before initialize runs;
     * initialize later attaches it to labelStore as both listener and source.
     */
    private final LabelStream stateSubscriber;

    private final ScheduledExecutorService healthManagerExecutor;

    /**
     * Thread of SnapshotPoller.
     */
    private final ScheduledExecutorService snapshotPollExecutor;
    /**
     * Thread of VolumeSnapshotManager, separate from the poller's thread.
     */
    private final ScheduledExecutorService snapshotCreatorExecutor;

    /**
     * Supplies the UUID and host name used in log lines, metric labels, PingService,
     * AccountingCollector, LocalServiceClient and NotificationContext.
     */
    private final HostInfo hostInfo;
    /**
     * Every outbound client here is made from this factory: client factories, federation,
     * snapshots, task dispatch and metrics sources.
     */
    private final ChannelFactory channelFactory;

    /**
     * Assigned in initialize and handed to the stores and services that record audit events;
     * shutdown calls shutdown on it.
     */
    private com.peldavik.registry.service.AuditLogService auditLogger;

    /**
     * Backs getTable, getIndex and getAllTables, and is also given to the schema migration runner
     * and to ConfigurationServiceImpl.
     */
    private final TableDatabase tableDatabase;
    /**
     * Shared scheduler for failure-domain refresh, the device state publisher, the audit log,
     * KeyManager, FederationService and the DNS server.
     */
    private final PeriodicScheduler periodicScheduler;
    /**
     * Read through getRegistryDatabase by the resolver and passed to DeviceStateExporter.
     */
    private com.peldavik.registry.database.RegistryDatabase2 registryDataSource;
    /**
     * Receives the audit log in initialize and is passed into RegistryTaskFactory.
     */
    private final com.peldavik.registry.service.ReplicaSetService transportHandler;

    /**
     * Status server that every status page module is registered with.
     */
    private final StatusServer endpointRegistry;

    /**
     * Passed unchanged to FederationService.
     */
    private String[] peerHosts;
    /**
     * Access control passed to nearly every service; initialize gives it the user store through
     * setUserStore.
     */
    private final RpcAccessControl lockManager;
    /**
     * Passed to RegistryTaskFactory; the settings constructor supplies null here.
     */
    private final DeviceManagerData networkContext;

    /**
     * Receives the queue status page in initialize.
     */
    private final StatusPageSink responseSink;

    /**
     * Each endpoint wraps a generated skeleton declaration. It is created and registered in the
     * constructor, but gets its implementation only at the end of initialize, so the RPC server
     * knows of it before it has anything to call.
     */
    private final ServiceEndpoint resolverService;
    private final ServiceEndpoint dirRegistryService;
    private final ServiceEndpoint volumesService;
    private final ServiceEndpoint sharedSecretService;
    private final ServiceEndpoint bucketsService;
    private final ServiceEndpoint configurationService;
    private final ServiceEndpoint tenantService;
    private final ServiceEndpoint userMgmtService;
    private final ServiceEndpoint quotaService;
    private final ServiceEndpoint accountingService;

    private final ServiceEndpoint maintenanceService;
    private final ServiceEndpoint maintenanceApiService;
    private final ServiceEndpoint certificateService;
    private final ServiceEndpoint labelService;
    private final ServiceEndpoint healthManagerService;
    private final ServiceEndpoint virtualIpService;
    private final ServiceEndpoint policiesService;
    private final ServiceEndpoint notificationsService;
    private final ServiceEndpoint keystoreService;
    private final ServiceEndpoint networkTestMgmtService;
    private final ServiceEndpoint networkTestPingService;
    private final ServiceEndpoint federationService;
    private final ServiceEndpoint registryDatabaseService;
    private final ServiceEndpoint automationService;

    /**
     * Gets its user store, rule store and context in initialize; QuotaNotifier and HealthNotifier
     * send through it.
     */
    private final Notifier notifier;

    /**
     * Failover listeners attached here include the license checker and the volume usage table.
     */
    private final FailoverState failoverState;

    /**
     * Central listener hub: migrations, streams, exporters, schedulers, enforcers and services all
     * attach to it, and start and shutdown toggle its primary flag.
     */
    private final RegistryDatabase registryStore;
    /**
     * Gets its rules table in initialize before AlertRuleRegistry and AlertRuleService use it.
     */
    private final RuleDao ruleRegistry;
    /**
     * Gets the system configuration in initialize and is passed to DeviceRegistryService.
     */
    private final DnsUpdater dataSource;
    /**
     * Gets its alerts table in initialize, before the alert rules and pages are built on it.
     */
    private final AlertStore alertRegistry;

    /**
     * Its backend is set to the ResolverService that initialize builds.
     */
    private final LocalResolver serviceHandler;
    /**
     * Its queue statistics are shown on the queue status page, and RegistryDatabaseService serves
     * it.
     */
    private final DatabaseChangeStreamer defaultsStore;
    /**
     * Built from hostInfo in the constructor but has no store until initialize hands it the system
     * configuration table; it is then passed to most services.
     */
    private final SystemConfigurationService subscribers;
    /**
     * Placement settings used by the quota pool context, device defaults, health manager and
     * device scorers.
     */
    private final PlacementConfig authContext;
    /**
     * Combines the system configuration with the license checker; shared by device, configuration
     * and system-state code.
     */
    private LicenseFeatureResolver licenseChecker;

    /**
     * Built over deviceTable and the placement settings; feeds QuotaDatabase and
     * SystemStateFactory.
     */
    private com.peldavik.registry.database.cache.QuotaPoolContext deviceController;
    /**
     * Package-visible; null until initialize, and refreshDeviceMonitor depends on it.
     */
    com.peldavik.registry.streaming.DynamicDevicePublisher deviceMonitor;

    /**
     * MaintenanceScheduler built in initialize and attached to registryStore.
     */
    private MaintenanceScheduler commandHandler;

    /**
     * Device-based counts that reference PolicyPresetProvider and are referenced back by it; they
     * listen to both deviceTable and registryStore.
     */
    private ServiceCounts policyRegistry;
    private QuotaEnforcer quotaEnforcer;
    /**
     * Exports device state on infoExportExecutor after registryStore events.
     */
    private DeviceStateExporter deviceStatePublisher;
    /**
     * Exports volume usage on infoExportExecutor after registryStore events.
     */
    private VolumeInfoExporter usageReporter;

    /**
     * Null until initialize; metricsDataSources checks for that before reading services.
     */
    private ServiceDatabase serviceRegistryTable;
    /**
     * Device table wrapper built in initialize, with the device streams and ServiceCounts as
     * listeners.
     */
    private DeviceRegistry deviceTable;

    /**
     * Package-visible; created empty in initialize and filled later in the same method.
     */
    TenantRepositoryUpdater identityProvider;

    private com.peldavik.registry.streaming.SystemConfigStream systemConfigWatcher;
    private com.peldavik.registry.database.dao.ConfigTableSource systemConfigTable;
    private com.peldavik.registry.streaming.UserStream userWatcher;
    private LicenseChecker licenseStore;
    private FederationService remoteClusterManager;
    /**
     * Usage table shared by quota, accounting, export and failover code; shutdownVolumeUsage stops
     * its updates.
     */
    private QuotaPoolDatabase volumeUsageTable;

    /** The parts built by the settings constructor; null when built from parts. */
    private RegistryStartParts parts;

    /**
     * The metrics of all services as the registry collects them; served as the registry's
     * MetricsDataSource once started.
     */
    private final MetricSource metricSource = new MetricSource();

    /**
     * Builds a registry from its settings: its database in the configured directory, on the
     * configured RPC and status ports. {@link #start()} opens the ports and serves.
     */
    public RegistryServer2(RegistryConfig config, GlobalConfigurationService globalConfiguration)
            throws IOException {
        // All the settings-dependent work happens in RegistryStartParts.create; an IOException
        // from it leaves no executor or endpoint created.
        this(RegistryStartParts.create(config, globalConfiguration));
    }

    /**
     * Maps the parts onto the public constructor, then records them so that start and shutdown
     * know this instance was built from settings.
     */
    private RegistryServer2(RegistryStartParts p) {
        // p.registryStore fills both the registryDataSource and registryStore slots. The device
        // manager data and device inspector are passed as null, so RegistryTaskFactory later
        // receives a null networkContext.
        this(p.peerHosts, p.periodicScheduler, p.tableDatabase, p.registryStore,
                p.replicaSetService, p.hostInfo, p.channelFactory, p.rpcServer, p.statusServer,
                p.accessControl, null, null, p.notifier, p.dnsUpdater, p.registryStore, p.ruleDao,
                p.alertStore, p.statusPageSink, p.failoverState, p.localResolver,
                p.placementConfig, p.changeStreamer);
        // Assigned only after the chained constructor returns, so parts is null throughout field
        // and endpoint setup.
        this.parts = p;
    }

    /**
     * Starts a registry built from its settings: migrates the database schema, builds and binds
     * the services, opens the RPC, status and DNS ports and becomes primary, the database's only
     * replica.
     */
    public void start() throws Exception {
        // An instance from the public constructor has no parts, meaning no config, ports or RPC
        // endpoint to start, so start refuses it.
        if (parts == null) {
            throw new IllegalStateException("Only a registry built from its settings can be started");
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting registry %s on %s", hostInfo.getUUID(),
                hostInfo.getHostName());
        // The runner is not called directly. It targets CURRENT_VERSION and is added as a
        // registryStore listener after stateSubscriber, which the constructor attached, and before
        // every listener that initialize attaches.
        SchemaMigrationRunner migrations =
                new SchemaMigrationRunner(tableDatabase, RegistryDatabaseDefinition.CURRENT_VERSION);
        // Migrations are added in this order: the default-tenant migration first, then the
        // tenant-id migration.
        migrations.addMigration(new DefaultTenantMigration());
        migrations.addMigration(new TenantIdMigration());
        registryStore.addListener(migrations);

        // The RPC endpoint and client start before initialize, while parts.rpcServer, which
        // answers calls, starts only after initialize has bound every implementation.
        parts.rpcEndpoint.start();
        parts.rpcClient.start();
        // A fresh NetworkConfig. initialize subscribes it to system config changes and hands it to
        // EndpointSelector and RegistryResolver.
        NetworkConfig networkConfig = new NetworkConfig();
        // If this throws ErrorResponseException, initialize has already called shutdown, and start
        // passes the exception on without opening any port.
        initialize(networkConfig);

        // A second client factory, separate from the one initialize builds; the DNS server only
        // uses its directory registry client.
        RegistryClientFactory clients = new RegistryClientFactory(channelFactory);
        // Built after initialize because systemConfigWatcher is null until then; the DNS server is
        // stored on parts rather than on a field of this class.
        parts.dnsServer = new DnsServer(periodicScheduler, parts.config.getDnsPort(),
                parts.config.getRpcAddresses(), clients.dirRegistryClient(), parts.config);
        // Added after the NetworkConfig subscriber that initialize registered, so it comes later
        // in the watcher's subscriber list.
        systemConfigWatcher.addSubscriber(new DnsConfigSubscriber(parts.dnsServer));

        // The metric source is registered on the RPC server only on the settings path, before the
        // server starts.
        parts.rpcServer.registerService(metricSource);
        // Fetch rounds run on infoExportExecutor with two labels, for example "service-uuid=abc"
        // and "hostname=h1" for UUID abc on host h1. The method reference re-reads the service
        // list each time, so services registered later are picked up.
        metricSource.start(infoExportExecutor,
                Arrays.asList("service-uuid=" + hostInfo.getUUID(), "hostname=" + hostInfo.getHostName()),
                this::metricsDataSources);

        // Both servers start only now, after every implementation is set and every status page is
        // registered.
        parts.rpcServer.start();
        parts.statusServer.start();
        // Becoming primary is the last step, so every listener from start and initialize is
        // attached before the store reports the change.
        registryStore.setPrimary(true);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Registry started, RPC port %d, status port %d",
                parts.config.getRpcPort(), parts.config.getHttpPort());
    }

    /**
     * Takes prebuilt collaborators, creates the executors and endpoints, and registers the
     * endpoints on rpcServer, which is not kept as a field. No store or implementation exists
     * until initialize runs. Unlike the settings path, start cannot be used afterwards.
     */
    public RegistryServer2(
            String[] peerHosts,
            PeriodicScheduler periodicScheduler,
            TableDatabase tableDatabase,
            RegistryDatabase2 registryDataSource,
            ReplicaSetService transportHandler,
            HostInfo hostInfo,
            ChannelFactory channelFactory,
            RpcServer rpcServer,
            StatusServer endpointRegistry,
            RpcAccessControl lockManager,
            DeviceManagerData networkContext,
            DeviceInspector deviceInspector,
            Notifier notifier,
            DnsUpdater dataSource,
            RegistryDatabase registryStore,
            RuleDao ruleRegistry,
            AlertStore alertRegistry,
            StatusPageSink responseSink,
            FailoverState failoverState,
            LocalResolver serviceHandler,
            PlacementConfig authContext,
            DatabaseChangeStreamer defaultsStore) {
        this.peerHosts = peerHosts;
        this.tableDatabase = tableDatabase;
        this.periodicScheduler = periodicScheduler;
        this.registryDataSource = registryDataSource;
        this.transportHandler = transportHandler;
        this.hostInfo = hostInfo;
        this.channelFactory = channelFactory;
        this.endpointRegistry = endpointRegistry;
        this.lockManager = lockManager;
        this.networkContext = networkContext;
        this.notifier = notifier;
        this.registryStore = registryStore;
        this.ruleRegistry = ruleRegistry;
        this.alertRegistry = alertRegistry;
        this.authContext = authContext;
        this.responseSink = responseSink;
        this.defaultsStore = defaultsStore;

        // The thread factory reports uncaught exceptions to ErrorReporter's handler and names the
        // thread task-exec-0, because the builder's counter starts at zero. The wrapper's second
        // argument is the same -3 on every priority wrapper here.
        taskExecutor = new PrioritizedScheduledExecutor(
                Executors
                        .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                                .setNameFormat("task-exec-%d").build()),
                -3);
        // A plain, non-scheduled single thread wrapped in PrioritizedExecutor; its thread is named
        // R-mtnce-exec-0.
        maintenanceExecutor = new PrioritizedExecutor(
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("R-mtnce-exec-%d").build()),
                -3);
        // Same pattern as the task executor, under the name acc-exec-0.
        accountingExecutor = new PrioritizedScheduledExecutor(
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("acc-exec-%d").build()), -3);
        // Same pattern, under the name quota-exec-0.
        quotaExecutor = new PrioritizedScheduledExecutor(
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("quota-exec-%d").build()), -3);
        // Unlike most executors here, this one is not priority-wrapped; its thread is named
        // evt-exec-0.
        eventExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(ErrorReporter.getHandler()).setNameFormat("evt-exec-%d")
                .build());
        // Same pattern, under the name info-export-exec-0.
        infoExportExecutor = new PrioritizedScheduledExecutor(
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("info-export-exec-%d").build()), -3);

        // Same pattern, under the name virtual-ip-balance-0.
        virtualIpBalanceExecutor = new PrioritizedScheduledExecutor(
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("virtual-ip-balance-%d").build()),
                -3);

        // Attached to registryStore at construction, before any other listener in this class; its
        // label source is set in initialize.
        stateSubscriber = new LabelStream(eventExecutor);
        registryStore.addListener(stateSubscriber);

        // Not priority-wrapped. Named HealthManager, and also handed to PolicyRuleManager in
        // initialize().
        healthManagerExecutor =
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("HealthManager").build());
        // Unwrapped single thread for SnapshotPoller.
        snapshotPollExecutor =
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("snapshot-poll").build());
        // Unwrapped single thread for VolumeSnapshotManager.
        snapshotCreatorExecutor =
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                        .setNameFormat("snapshot-creator").build());

        this.failoverState = failoverState;
        this.serviceHandler = serviceHandler;
        // Created here with only hostInfo; its store arrives in initialize through setStore.
        subscribers = new SystemConfigurationService(hostInfo);

        // Endpoints are created here with skeleton declarations only; setImplementation at the end
        // of initialize binds the handlers.
        resolverService = new ServiceEndpoint(new REGISTRYRESOLVERServiceSkeleton$Declaration());
        dirRegistryService = new ServiceEndpoint(new DIRREGISTRYServiceSkeleton$Declaration());
        volumesService = new ServiceEndpoint(new DIRVOLUMESServiceSkeleton$Declaration());
        sharedSecretService = new ServiceEndpoint(new SHAREDSECRETServiceSkeleton$Declaration());
        bucketsService = new ServiceEndpoint(new DIRBUCKETSServiceSkeleton$Declaration());
        configurationService = new ServiceEndpoint(new CONFIGURATIONServiceSkeleton$Declaration());
        tenantService = new ServiceEndpoint(new TENANTServiceSkeleton$Declaration());
        userMgmtService = new ServiceEndpoint(new USERMGMTServiceSkeleton$Declaration());
        quotaService = new ServiceEndpoint(new QUOTAServiceSkeleton$Declaration());
        accountingService = new ServiceEndpoint(new ACCOUNTINGServiceSkeleton$Declaration());
        maintenanceService = new ServiceEndpoint(new MAINTENANCEServiceSkeleton$Declaration());
        maintenanceApiService = new ServiceEndpoint(new MAINTENANCEAPIServiceSkeleton$Declaration());
        certificateService = new ServiceEndpoint(new CERTIFICATEServiceSkeleton$Declaration());
        labelService = new ServiceEndpoint(new LABELServiceSkeleton$Declaration());
        healthManagerService = new ServiceEndpoint(new HEALTHMANAGERServiceSkeleton$Declaration());
        virtualIpService = new ServiceEndpoint(new VIRTUALIPServiceSkeleton$Declaration());
        policiesService = new ServiceEndpoint(new POLICIESServiceSkeleton$Declaration());
        notificationsService = new ServiceEndpoint(new NOTIFICATIONSServiceSkeleton$Declaration());
        keystoreService = new ServiceEndpoint(new KEYSTOREServiceSkeleton$Declaration());
        networkTestMgmtService = new ServiceEndpoint(new NETWORKTESTMGMTServiceSkeleton$Declaration());
        networkTestPingService = new ServiceEndpoint(new NETWORKTESTPINGServiceSkeleton$Declaration());
        federationService = new ServiceEndpoint(new FEDERATIONServiceSkeleton$Declaration());
        registryDatabaseService =
                new ServiceEndpoint(new REGISTRYDATABASEServiceSkeleton$Declaration());
        automationService = new ServiceEndpoint(new AUTOMATIONServiceSkeleton$Declaration());

        this.dataSource = dataSource;

        // Four registrations pass a worker count read now from its constant; the rest use the
        // server default.
        rpcServer.registerService(resolverService, resolverWorkers.get());
        rpcServer.registerService(dirRegistryService);
        rpcServer.registerService(volumesService);
        rpcServer.registerService(sharedSecretService);
        rpcServer.registerService(bucketsService);
        rpcServer.registerService(configurationService);
        rpcServer.registerService(tenantService);
        rpcServer.registerService(userMgmtService, userManagementWorkers.get());
        rpcServer.registerService(quotaService);
        rpcServer.registerService(accountingService);
        rpcServer.registerService(maintenanceService);
        rpcServer.registerService(maintenanceApiService, maintenanceApiWorkers.get());
        rpcServer.registerService(certificateService);
        rpcServer.registerService(labelService);
        rpcServer.registerService(healthManagerService, healthManagerWorkers.get());
        rpcServer.registerService(virtualIpService);
        rpcServer.registerService(policiesService);
        rpcServer.registerService(notificationsService);
        rpcServer.registerService(keystoreService);
        rpcServer.registerService(networkTestMgmtService);
        rpcServer.registerService(networkTestPingService);
        rpcServer.registerService(registryDatabaseService);
        rpcServer.registerService(automationService);
        // TimeSourceService is registered as a new instance that already has its implementation
        // and is not kept in a field.
        rpcServer.registerService(new TimeSourceService());
    }

    /**
     * Builds every store, stream and service in dependency order, then binds all endpoint
     * implementations last. Only ErrorResponseException triggers the cleanup below; any other
     * exception propagates without calling shutdown.
     */
    void initialize(NetworkConfig config) throws ErrorResponseException {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Setting up Primary Registry Service interfaces");

        try {
            // One trigger instance listens to labels, policy rules and tenants, and is also handed
            // to the volume change forwarder.
            final VolumePolicyUpdateTrigger volumePolicyTrigger =
                    new VolumePolicyUpdateTrigger();

            // Task table plus the target and running-at indexes; its dispatchers are set later,
            // once the task factory exists.
            final TaskStore taskStore =
                    new TaskStore(
                            getTable(DIRDATAMODEL$TableHandle.MAINTENANCE_TASKS),
                            getIndex(DIRDATAMODEL$TableHandle.MAINTENANCE_TASK_TARGET_INDEX),
                            getIndex(DIRDATAMODEL$TableHandle.MAINTENANCE_TASK_RUNNING_AT_INDEX));

            // Label changes reach both the label stream and the volume policy trigger.
            final LabelStore labelStore =
                    new LabelStore(getTable(DIRDATAMODEL$TableHandle.LABELS));
            labelStore.addListener(stateSubscriber);
            labelStore.addListener(volumePolicyTrigger);
            // Completes the two-way link: stateSubscriber listens to labelStore and also reads
            // from it.
            stateSubscriber.setSource(labelStore);

            // Cluster configuration shared by the license checker, DeviceRegistryService,
            // ConfigurationServiceImpl and FederationService.
            final ClusterConfig clusterConfig =
                    new ClusterConfig(getTable(DIRDATAMODEL$TableHandle.CLUSTER_CONFIGURATION));

            // Runs on the shared event thread; the table source and this watcher reference each
            // other, so the watcher is built first and given the table afterwards.
            systemConfigWatcher =
                    new SystemConfigStream(eventExecutor);
            systemConfigTable =
                    new ConfigTableSource(
                            getTable(DIRDATAMODEL$TableHandle.SYSTEM_CONFIGURATION), systemConfigWatcher);
            // NetworkConfig is its first subscriber; start adds the DNS subscriber later.
            systemConfigWatcher.addSubscriber(config);
            systemConfigWatcher.setDatabase(systemConfigTable);
            registryStore.addListener(systemConfigWatcher);
            // From here on, SystemConfigurationService has its store; every later object that
            // takes subscribers is built after this point.
            subscribers.setStore(systemConfigTable);

            // The first audit log instance is started and registered, then replaced by a second one.
            auditLogger = new AuditLogService(
                    new AuditLogStore(getTable(DIRDATAMODEL$TableHandle.AUDITING),
                            getIndex(DIRDATAMODEL$TableHandle.AUDIT_EVENT_TIME_INDEX)), subscribers,
                    periodicScheduler);
            auditLogger.start();
            transportHandler.setAuditLog(auditLogger);
            auditLogger = new AuditLogService(
                    new AuditLogStore(getTable(DIRDATAMODEL$TableHandle.AUDITING),
                            getIndex(DIRDATAMODEL$TableHandle.AUDIT_EVENT_TIME_INDEX)), subscribers,
                    periodicScheduler);
            registryStore.addListener(auditLogger);
            transportHandler.setAuditLog(auditLogger);

            // Reads the system configuration, the license key table and the cluster configuration,
            // and follows failover changes.
            licenseStore =
                    new LicenseChecker(systemConfigTable,
                            getTable(DIRDATAMODEL$TableHandle.LICENSE_KEY), clusterConfig);
            failoverState.addListener(licenseStore);
            licenseChecker = new LicenseFeatureResolver(subscribers, licenseStore);

            // Service registry table; it is also kept as a field so metricsDataSources can
            // enumerate services.
            serviceRegistryTable =
                    new ServiceDatabase(getTable(DIRDATAMODEL$TableHandle.SERVICE_REGISTRY));
            // Failure domains combine their own table with the service registry and are refreshed
            // on the periodic scheduler.
            final FailureDomains failureDomains =
                    new FailureDomains(
                            getTable(DIRDATAMODEL$TableHandle.FAILURE_DOMAINS),
                            serviceRegistryTable);
            failureDomains.scheduleRefresh(periodicScheduler);

            // Gets events from both registryStore and deviceTable, through the shared event
            // thread.
            final DeviceStateStream deviceSubscriber =
                    new DeviceStateStream(eventExecutor);
            registryStore.addListener(deviceSubscriber);

            // Same two event sources as the device state stream; setDevices completes it once
            // DeviceRegistryService exists.
            deviceMonitor = new DynamicDevicePublisher(eventExecutor);
            registryStore.addListener(deviceMonitor);

            // Devices table with its ID counter table and three indexes: filesystem UUID, service
            // location and model serial number. Changes are audited.
            deviceTable =
                    new DeviceRegistry(
                            getTable(DIRDATAMODEL$TableHandle.DEVICES),
                            getTable(DIRDATAMODEL$TableHandle.DEVICE_ID_COUNTER),
                            getIndex(DIRDATAMODEL$TableHandle.DEVICE_FS_UUID_INDEX),
                            getIndex(DIRDATAMODEL$TableHandle.DEVICE_SERVICE_LOCATION_INDEX),
                            getIndex(DIRDATAMODEL$TableHandle.DEVICE_MODEL_SERIAL_NO_INDEX),
                            auditLogger);
            deviceTable.addListener(deviceSubscriber);
            deviceTable.addListener(deviceMonitor);

            deviceController = new com.peldavik.registry.database.cache.QuotaPoolContext(deviceTable, authContext);

            // Three certificate tables; SubjectCache over them serves the AccessController.
            final CertificateStore certificateRegistry =
                    new CertificateStore(
                            getTable(DIRDATAMODEL$TableHandle.CERTIFICATE_AUTHORITIES),
                            getTable(DIRDATAMODEL$TableHandle.CERTIFICATES),
                            getTable(DIRDATAMODEL$TableHandle.CERTIFICATE_SIGNING_REQUESTS));
            final SubjectCache subjectCache =
                    new SubjectCache(certificateRegistry);
            // Created empty so the AccessController can hold it now. It is filled only at the
            // identityProvider.initialize() call further down, once tenantStore and registryStore
            // exist.
            identityProvider = new TenantRepositoryUpdater();
            // The last constructor argument is null. authenticator.setUserStore() is called later,
            // after UserConfigurationDao is built.
            final AccessController authenticator =
                    new AccessController(identityProvider, subjectCache, null);

            // Its database is set later from volumeHandler.createMappingStreamer().
            final VolumeInfoStream volumeListener =
                    new VolumeInfoStream(eventExecutor);
            registryStore.addListener(volumeListener);
            // Listens to certificates and registryStore; its tenant names and volume lookup are
            // set later in this method.
            final VolumeMappingService tenantSubscriber =
                    new VolumeMappingService(authenticator, eventExecutor);
            certificateRegistry.addListener(tenantSubscriber);
            registryStore.addListener(tenantSubscriber);

            // Usage table with a new record cache; it is kept as a field for shutdownVolumeUsage.
            volumeUsageTable = new QuotaPoolDatabase(getTable(DIRDATAMODEL$TableHandle.VOLUME_USAGE),
                    new UsageRecordCache());

            // Volume table with the volume-name, bucket-name and default-bucket tenant indexes
            // plus the usage table. Volume changes go to a forwarder built with this instance, the
            // volume stream, the mapping service and the policy trigger.
            final VolumeStore volumeRegistry =
                    new VolumeStore(
                            getTable(DIRDATAMODEL$TableHandle.VOLUME_REGISTRY),
                            getIndex(DIRDATAMODEL$TableHandle.VOLUME_NAME_INDEX),
                            getIndex(DIRDATAMODEL$TableHandle.BUCKET_NAME_INDEX),
                            getIndex(DIRDATAMODEL$TableHandle.DEFAULT_BUCKET_TENANT_ID_INDEX),
                            volumeUsageTable, new VolumeChangeForwarder(this, volumeListener, tenantSubscriber,
                            volumePolicyTrigger));

            // Collects storage device information into metricSource.
            final StorageDeviceInfoCollector tracker =
                    new StorageDeviceInfoCollector(metricSource);

            final QuotaNotifier quotaSubscriber =
                    new QuotaNotifier(notifier);
            // QuotaManager and QuotaEnforcementStream need each other, so the manager is built
            // first and gets the stream through setEventProcessor.
            final QuotaManager quotaContext =
                    new QuotaManager(new QuotaDatabase(volumeUsageTable, deviceController),
                            quotaSubscriber);
            final QuotaEnforcementStream quotaListener =
                    new QuotaEnforcementStream(
                            volumeUsageTable, eventExecutor, quotaContext);
            quotaContext.setEventProcessor(quotaListener);
            // Usage changes feed both the enforcement stream and the quota notifier.
            volumeUsageTable.addListeners(quotaListener, quotaSubscriber);

            // Client factory shared by the volume client cache, volume service, accounting
            // collector and task factory.
            ClientFactory clientFactory = new ClientFactory(
                    channelFactory);
            VolumeClientCache clientCache = new VolumeClientCache(clientFactory);
            RegistryClientFactory registryFactory = new RegistryClientFactory(channelFactory);
            // Its replication client retries once per target.
            RegistryPolicy registryPolicy = new RegistryPolicy(
                    registryFactory.newDirReplicationClient(
                            RetryOptions$RetryBehavior.ONCE_PER_TARGET));

            PlacementHealth placementHealth =
                    new PlacementHealth();
            // Device defaults combine placement settings with a device health manager that reports
            // into metricSource.
            DeviceDefaults deviceDefaults = new DeviceDefaults(authContext, new DeviceHealthManager(metricSource));

            // Runs on the unwrapped HealthManager thread; only HealthManagerPage and
            // HealthManagerService use it afterwards.
            HealthManager healthManager = new HealthManager(
                    registryStore, authContext,
                    deviceDefaults, subscribers,
                    healthManagerExecutor, clientCache, registryPolicy, placementHealth,
                    new HealthNotifier(notifier));

            EndpointSelector endpointSelector =
                    new EndpointSelector(config);

            final ServiceHealthMonitor serviceHealthMonitor = new ServiceHealthMonitor(metricSource);
            // Implementation of the directory registry endpoint; the device monitor, resolver,
            // placement, network test and maintenance validator all read devices through it.
            DeviceRegistryService deviceRegistryService =
                    new DeviceRegistryService(deviceTable,
                            serviceRegistryTable, clusterConfig, tracker,
                            serviceHealthMonitor,
                            failureDomains, auditLogger, certificateRegistry, deviceSubscriber,
                            deviceMonitor, registryStore, dataSource,
                            subscribers, endpointSelector,
                            licenseChecker, lockManager,
                            quotaContext, deviceDefaults);

            // Completes the device monitor and publishes the static getDevice lookup once
            // DeviceRegistryService exists.
            deviceMonitor.setDevices(deviceRegistryService);
            com.peldavik.server.devices.DeviceDirectories.publish(deviceRegistryService::getDevice);
            // The task gets this instance and uses the 30-second default period unless the
            // constant is set otherwise.
            periodicScheduler.schedule(new DeviceStatePublisherTask(this),
                    deviceStatePublisherPeriod.getInMs(),
                    deviceStatePublisherPeriod.getInMs());

            // Built over deviceTable and added as its listener; it is added to registryStore a few
            // steps later.
            policyRegistry = new ServiceCounts(deviceTable);
            deviceTable.addListener(policyRegistry);
            failoverState.addListener(volumeUsageTable);
            // The tables are set before the alert rules below read or register anything.
            ruleRegistry.setTable(getTable(DIRDATAMODEL$TableHandle.RULES));
            alertRegistry.setTable(getTable(DIRDATAMODEL$TableHandle.ALERTS));
            // The rules' sensors listen to metricSource, whose fetch round evaluates them.
            final SensorRegistry sensorRegistry = new SensorRegistry(metricSource);
            // The sensors are initialized before the alert rule registry refers to them.
            sensorRegistry.initialize();
            final AlertRuleRegistry alertRules = new AlertRuleRegistry(sensorRegistry, ruleRegistry, alertRegistry);
            // Default rules go into the rules and alerts tables set just above.
            alertRules.registerDefaultRules();
            endpointRegistry.registerModule(new RulesPage(alertRules, alertRegistry));
            endpointRegistry.registerModule(new SensorsPage(alertRules));
            dataSource.setConfiguration(subscribers);

            final PolicyPresetProvider policyEvaluator = new PolicyPresetProvider(policyRegistry);
            // ServiceCounts and PolicyPresetProvider reference each other. The evaluator is built with
            // the counts, then set back on them.
            policyRegistry.setEvaluator(policyEvaluator);
            // Policy rule sets and rules use the default provider and the preset evaluator, and
            // share the HealthManager thread.
            final PolicyRuleManager policyRuleStore =
                    new PolicyRuleManager(getTable(DIRDATAMODEL$TableHandle.POLICY_RULE_SETS),
                            getTable(DIRDATAMODEL$TableHandle.POLICY_RULES), DefaultProvider.get(),
                            policyEvaluator, auditLogger, healthManagerExecutor);
            policyRuleStore.addListener(placementHealth);
            policyRuleStore.addListener(volumePolicyTrigger);
            registryStore.addListener(policyRegistry);
            registryStore.addListener(policyRuleStore);
            // A new database gets the built-in policy rules.
            final com.peldavik.registry.database.Table policyRules = getTable(DIRDATAMODEL$TableHandle.POLICY_RULES);
            // The seed runs only on an empty table. On a new database the rules are written and
            // committed; if initialize throws, try-with-resources closes the transaction without
            // commit. Whenever the table is found empty, it is seeded again.
            if (policyRules.isEmpty()) {
                try (com.peldavik.registry.database.DatabaseTransaction txn = policyRules.beginTransaction()) {
                    PolicyRuleManager.initialize(policyRules, txn);
                    txn.commit();
                }
            }

            // Tenant stream on the shared event thread; its database is set once tenantStore is
            // built.
            final TenantStream tenantStream = new TenantStream(eventExecutor);
            final TenantManager tenantStore =
                    new TenantManager(getTable(DIRDATAMODEL$TableHandle.TENANT_DOMAINS),
                            volumeRegistry, auditLogger);
            tenantStore.addListener(volumePolicyTrigger);
            // Tenant changes go to the policy trigger and to a forwarder built with this instance,
            // the tenant stream and the mapping service.
            tenantStore.addListener(new TenantChangeForwarder(this, tenantStream, tenantSubscriber));
            registryStore.addListener(tenantStream);
            tenantSubscriber.setTenantNames(tenantStore);
            // Combines policy rules, tenants and labels; used by the volume exporter, volume
            // creator, snapshot manager and task factory.
            final PolicyLookup policyLookup = new PolicyLookup(policyRuleStore, tenantStore, labelStore);
            deviceStatePublisher = new DeviceStateExporter(getTable(DIRDATAMODEL$TableHandle.DEVICES),
                    serviceRegistryTable, registryDataSource, infoExportExecutor);
            registryStore.addListener(deviceStatePublisher);
            usageReporter = new VolumeInfoExporter(volumeRegistry, policyLookup, volumeUsageTable,
                    infoExportExecutor);
            registryStore.addListener(usageReporter);
            registryStore.addListener(quotaListener);
            failoverState.addListener(licenseStore);
            // Quota pools table with its by-consumer index, backed by the quota manager.
            final QuotaPoolDao quotaPoolStore =
                    new QuotaPoolDao(getTable(DIRDATAMODEL$TableHandle.QUOTA_POOLS),
                            getIndex(DIRDATAMODEL$TableHandle.QUOTA_POOLS_BY_CONSUMER), quotaContext);
            // Device lookups are cached with default settings and the size from
            // PlacementService.DEVICE_CACHE_SIZE.
            final DeviceSelector deviceSelector = new DeviceSelector(deviceRegistryService,
                    new CacheSettings().withDefaults().withSize(PlacementService.DEVICE_CACHE_SIZE.get()));
            final PlacementStatusPage placementStatusPage = new PlacementStatusPage();
            // Placement combines the cached selector, the placement status page and scorers built
            // from the placement settings.
            final PlacementService placementService = new PlacementService(deviceSelector,
                    placementStatusPage, DeviceScorers.create(authContext));
            tenantStream.setDatabase(tenantStore);
            userWatcher = new UserStream(eventExecutor);
            registryStore.addListener(userWatcher);
            final UserConfigurationDao userStore = new UserConfigurationDao(getTable(DIRDATAMODEL$TableHandle.USERS),
                    userWatcher, tenantStore, subscribers);
            // UserStream and UserConfigurationDao reference each other. The store is built with the stream,
            // then set back on it. lockManager and authenticator receive the same store.
            userWatcher.setDatabase(userStore);
            lockManager.setUserStore(userStore);
            authenticator.setCredentialsProvider(userStore);
            // One validator is shared by VolumeCreator and VolumeRenamer.
            final VolumeNameValidator volumeLookup = new VolumeNameValidator(volumeRegistry);
            // Master keys, volume key stores, encrypted volume keys and keystore slots, each in
            // its own table.
            final KeyStoreDatabase keyStoreDatabase = new KeyStoreDatabase(registryStore,
                    getTable(DIRDATAMODEL$TableHandle.ENCRYPTED_MASTER_KEYS),
                    getTable(DIRDATAMODEL$TableHandle.VOLUME_KEY_STORES),
                    getTable(DIRDATAMODEL$TableHandle.ENCRYPTED_VOLUME_KEYS),
                    getTable(DIRDATAMODEL$TableHandle.KEYSTORE_SLOTS));
            // KeyManager is registered as a listener now but started only after the maintenance
            // and quota parts are attached.
            final KeyManager keyManager = new KeyManager(periodicScheduler, registryFactory, registryStore,
                    keyStoreDatabase, volumeRegistry, auditLogger);
            registryStore.addListener(keyManager);
            final KeystoreService keystoreHandler = new KeystoreService(registryStore, keyManager, lockManager);
            final ConfigurationServiceImpl configurationHandler = new ConfigurationServiceImpl(tableDatabase,
                    tenantStore, volumeRegistry, quotaContext, quotaPoolStore, systemConfigTable,
                    systemConfigWatcher, ruleRegistry, userStore, auditLogger, licenseStore, licenseChecker,
                    clusterConfig, lockManager);
            // VolumeCreator is shared by the volume service and the bucket service.
            final VolumeCreator volumeFactory = new VolumeCreator(tenantStore, volumeRegistry, quotaContext,
                    policyLookup, labelStore, volumeLookup, placementService);
            final VolumeUsageInfoProvider usageInfoProvider =
                    new VolumeUsageInfoProvider(volumeUsageTable, metricSource);
            final VolumeServiceImpl volumeHandler = new VolumeServiceImpl(registryStore, volumeRegistry, tenantStore,
                    usageInfoProvider, placementService, deviceRegistryService, quotaContext, metricSource,
                    labelStore, volumeListener, tenantSubscriber, clientFactory, volumeFactory,
                    new VolumeRenamer(volumeRegistry, volumeLookup), lockManager, authenticator);
            // createMappingStreamer is called once for each of the two consumers.
            volumeListener.setDatabase(volumeHandler.createMappingStreamer());
            tenantSubscriber.setVolumeLookup(volumeHandler.createMappingStreamer());
            // Runs only now because it needs tenantStore, although identityProvider was handed to
            // the AccessController much earlier.
            identityProvider.initialize(tenantStore, registryStore);
            // Streams policy rule changes on the shared event thread; its queue statistics go to
            // the queue status page.
            final PolicyRuleStreamer policyStream = new PolicyRuleStreamer(policyRuleStore, eventExecutor);
            registryStore.addListener(policyStream);
            final PolicyRuleHandler policiesHandler = new PolicyRuleHandler(registryStore, policyRuleStore,
                    policyStream, policyEvaluator, lockManager);
            final NotificationRuleStore notificationRuleStore =
                    new NotificationRuleStore(getTable(DIRDATAMODEL$TableHandle.NOTIFICATION_RULES));
            final NotificationContext notificationContext =
                    new NotificationContext(subscribers, hostInfo.getHostName());
            // The notifier is initialized only after the user store, rule store and context exist.
            notifier.initialize(userStore, notificationRuleStore, subscribers, notificationContext, auditLogger);
            final NotificationRuleHandler notificationRuleHandler =
                    new NotificationRuleHandler(notificationRuleStore, lockManager);
            // The remote clusters table is read by both FederationService and RegistryResolver.
            final EndpointStore remoteClusterStore =
                    new EndpointStore(getTable(DIRDATAMODEL$TableHandle.REMOTE_CLUSTERS));
            remoteClusterManager = new FederationService(periodicScheduler, channelFactory, remoteClusterStore,
                    clusterConfig, subscribers, peerHosts, lockManager);
            // Started inside initialize; shutdown checks it for null because a failure can happen
            // before this line.
            remoteClusterManager.start();
            final UserAuthenticator sessionManager = new UserAuthenticator(subscribers, userStore);
            // The resolver uses getRegistryDatabase, whose assert only runs when assertions are
            // enabled.
            final ResolverService resolverHandler = new ResolverService(new RegistryResolver(volumeRegistry,
                    deviceRegistryService, getRegistryDatabase(), remoteClusterStore, endpointSelector, config));
            final TargetResolverServlet resolverStatusPage = new TargetResolverServlet();
            resolverStatusPage.setResolver(resolverHandler);
            // Local lookups go to the same ResolverService that the resolver endpoint serves.
            serviceHandler.setBackend(resolverHandler);
            final CertificateService certificateHandler =
                    new CertificateService(certificateRegistry, registryStore, eventExecutor, lockManager);
            final PingService pingService = new PingService(hostInfo.getUUID().toString());
            final NetworkTestService networkTestService =
                    new NetworkTestService(registryStore, deviceRegistryService, lockManager, eventExecutor);
            registryStore.addListener(networkTestService);
            final SnapshotPoller snapshotPoller =
                    new SnapshotPoller(registryStore, snapshotPollExecutor, clientCache);
            // Snapshot creation uses its own thread and reports through the poller.
            final VolumeSnapshotManager snapshotCreator = new VolumeSnapshotManager(channelFactory, snapshotCreatorExecutor,
                    volumeRegistry, policyLookup, auditLogger, snapshotPoller);
            // Static provider; if initialize fails after this point, the catch block shuts it
            // down.
            SystemStateProvider.initialize(registryStore, serviceRegistryTable, deviceTable, volumeRegistry,
                    quotaPoolStore, taskStore, labelStore, auditLogger,
                    new SystemStateFactory(serviceHealthMonitor, failureDomains, tracker, deviceMonitor,
                            deviceController, volumeUsageTable, policyLookup, snapshotPoller, usageInfoProvider,
                            keyManager, authContext,
                            new AccountingCollector(hostInfo.getUUID().toString(), clientFactory, volumeRegistry,
                                    accountingExecutor),
                            licenseChecker));
            final TaskExecutor taskRunner = new TaskExecutor(maintenanceExecutor);
            // Task factory receives networkContext, which is null on the settings path, and runs
            // tasks through TaskExecutor.
            final RegistryTaskFactory taskContext = new RegistryTaskFactory(registryStore, networkContext, transportHandler,
                    volumeHandler, new VolumeClient(clientFactory), deviceSelector, placementService, policyLookup,
                    taskRunner, hostInfo.getHostName());
            final TaskStatusPage taskStatusPage = new TaskStatusPage();
            final TaskManager taskFactory = new TaskManager(taskStatusPage, taskContext);
            // TaskExecutor and MaintenanceScheduler share the single task thread created in the
            // constructor.
            // Tasks the registry runs go to taskFactory, all others to their service.
            final TaskDispatchPool taskDispatcher = new TaskDispatchPool(new ServiceClient(channelFactory),
                    new LocalServiceClient(channelFactory, taskFactory, hostInfo.getUUID().toString()));
            taskStore.setDispatchers(taskDispatcher);
            final TaskHistory taskHistory = new TaskHistory(subscribers);
            // The scheduler's handlers share taskStore and the dispatcher, and it runs on
            // taskExecutor.
            commandHandler = new MaintenanceScheduler(taskStore, taskHistory,
                    new StartTaskHandler(taskStore), new UpdateTaskHandler(taskDispatcher),
                    new StopTaskHandler(taskStore, taskDispatcher), new TaskScheduler(subscribers), taskExecutor);
            registryStore.addListener(commandHandler);
            quotaEnforcer = new QuotaEnforcer(quotaContext, quotaPoolStore, quotaExecutor);
            registryStore.addListener(quotaEnforcer);
            // Started only after its listener registration and the rest of the key wiring are in
            // place.
            keyManager.start();
            registryStore.addListener(snapshotCreator);
            // Lease and virtual IP configuration tables; it handles events on the shared thread
            // and balancing on its own thread.
            final VirtualIpService virtualIpHandler = new VirtualIpService(
                    new LeaseDatabase(getTable(DIRDATAMODEL$TableHandle.VIRTUALIP),
                            getTable(DIRDATAMODEL$TableHandle.VIRTUAL_IP_CONFIGURATION)),
                    eventExecutor, virtualIpBalanceExecutor);
            registryStore.addListener(virtualIpHandler);

            // Status pages
            endpointRegistry.registerModule(resolverStatusPage);
            // Lists 24 named tables; VOLUME_CONFIGURATIONS appears only on this page.
            endpointRegistry.registerModule(new DatabaseTablesPage(Arrays.asList(new SecondaryIndexPage[]{
                    new SecondaryIndexPage("Service", getTable(DIRDATAMODEL$TableHandle.SERVICE_REGISTRY)),
                    new SecondaryIndexPage("Device", getTable(DIRDATAMODEL$TableHandle.DEVICES)),
                    new SecondaryIndexPage("Task", getTable(DIRDATAMODEL$TableHandle.MAINTENANCE_TASKS)),
                    new SecondaryIndexPage("Quota", getTable(DIRDATAMODEL$TableHandle.QUOTA_POOLS)),
                    new SecondaryIndexPage("VolumeBucket", getTable(DIRDATAMODEL$TableHandle.VOLUME_REGISTRY)),
                    new SecondaryIndexPage("VolumeConfig", getTable(DIRDATAMODEL$TableHandle.VOLUME_CONFIGURATIONS)),
                    new SecondaryIndexPage("AuditEvent", getTable(DIRDATAMODEL$TableHandle.AUDITING)),
                    new SecondaryIndexPage("SystemConfig", getTable(DIRDATAMODEL$TableHandle.SYSTEM_CONFIGURATION)),
                    new SecondaryIndexPage("Tenant", getTable(DIRDATAMODEL$TableHandle.TENANT_DOMAINS)),
                    new SecondaryIndexPage("VolumeUsage", getTable(DIRDATAMODEL$TableHandle.VOLUME_USAGE)),
                    new SecondaryIndexPage("PolicyRuleSet", getTable(DIRDATAMODEL$TableHandle.POLICY_RULE_SETS)),
                    new SecondaryIndexPage("PolicyRule", getTable(DIRDATAMODEL$TableHandle.POLICY_RULES)),
                    new SecondaryIndexPage("AlertRule", getTable(DIRDATAMODEL$TableHandle.RULES)),
                    new SecondaryIndexPage("Alert", getTable(DIRDATAMODEL$TableHandle.ALERTS)),
                    new SecondaryIndexPage("NotificationRule", getTable(DIRDATAMODEL$TableHandle.NOTIFICATION_RULES)),
                    new SecondaryIndexPage("FailureDomain", getTable(DIRDATAMODEL$TableHandle.FAILURE_DOMAINS)),
                    new SecondaryIndexPage("User", getTable(DIRDATAMODEL$TableHandle.USERS)),
                    new SecondaryIndexPage("Label", getTable(DIRDATAMODEL$TableHandle.LABELS)),
                    new SecondaryIndexPage("VirtualIp", getTable(DIRDATAMODEL$TableHandle.VIRTUALIP)),
                    new SecondaryIndexPage("Cluster", getTable(DIRDATAMODEL$TableHandle.REMOTE_CLUSTERS)),
                    new SecondaryIndexPage("EncryptedMasterKey", getTable(DIRDATAMODEL$TableHandle.ENCRYPTED_MASTER_KEYS)),
                    new SecondaryIndexPage("VolumeKeyStore", getTable(DIRDATAMODEL$TableHandle.VOLUME_KEY_STORES)),
                    new SecondaryIndexPage("EncryptedVolumeKey", getTable(DIRDATAMODEL$TableHandle.ENCRYPTED_VOLUME_KEYS)),
                    new SecondaryIndexPage("KeystoreSlot", getTable(DIRDATAMODEL$TableHandle.KEYSTORE_SLOTS))})));
            endpointRegistry.registerModule(placementStatusPage);
            endpointRegistry.registerModule(taskStatusPage);
            endpointRegistry.registerModule(new TaskHistoryPage(taskHistory));
            endpointRegistry.registerModule(new QuotaStatusPage(registryStore, quotaContext));
            endpointRegistry.registerModule(new UserModulePage(sessionManager));
            endpointRegistry.registerModule(new SystemStatusPage());
            endpointRegistry.registerModule(new RpcClientSocketsPage(registryFactory.getClientStats()));
            endpointRegistry.registerModule(new NetworkTestStatusPage(networkTestService));
            endpointRegistry.registerModule(new AutoPoliciesPage(policyRegistry));
            endpointRegistry.registerModule(new VolumeUsagePage(registryStore, volumeUsageTable));
            // Gathers the queue statistics of thirteen streams and services into one page.
            final QueueStatusPage queueStatusPage = new QueueStatusPage(new QueueStatistics(
                    deviceSubscriber.getQueueStats(), deviceMonitor.getQueueStats(), policyStream.getQueueStats(),
                    certificateHandler.getQueueStats(), quotaListener.getQueueStats(),
                    systemConfigWatcher.getQueueStats(), tenantStream.getQueueStats(), userWatcher.getQueueStats(),
                    volumeListener.getQueueStats(), stateSubscriber.getQueueStats(),
                    tenantSubscriber.getQueueStats(), networkTestService.getQueueStats(),
                    defaultsStore.getQueueStats()));
            // The same page goes to the response sink and to the status server.
            responseSink.register(queueStatusPage);
            endpointRegistry.registerModule(queueStatusPage);
            endpointRegistry.registerModule(new HealthManagerPage(healthManager));

            // Implementations are bound only after every store exists; on the settings path the
            // RPC server starts after this method returns.
            resolverService.setImplementation(resolverHandler);
            dirRegistryService.setImplementation(deviceRegistryService);
            volumesService.setImplementation(volumeHandler);
            sharedSecretService.setImplementation(
                    new SharedSecretService(new SecretStore(getTable(DIRDATAMODEL$TableHandle.SECRETS))));
            bucketsService.setImplementation(new BucketService(volumeRegistry, volumeFactory, lockManager));
            configurationService.setImplementation(configurationHandler);
            registryDatabaseService.setImplementation(new RegistryDatabaseService(defaultsStore));
            automationService.setImplementation(new AlertRuleService(alertRules, ruleRegistry, alertRegistry));
            tenantService.setImplementation(new TenantService(tenantStore, labelStore, quotaPoolStore,
                    registryStore, tenantStream, lockManager));
            userMgmtService.setImplementation(new UserManagementService(sessionManager, userStore, userWatcher,
                    auditLogger, registryStore, lockManager));
            quotaService.setImplementation(new QuotaServiceImpl(registryStore, quotaContext, quotaListener,
                    quotaPoolStore, volumeRegistry, lockManager));
            accountingService.setImplementation(new AccountingService(registryStore, volumeUsageTable,
                    lockManager));
            certificateService.setImplementation(certificateHandler);
            labelService.setImplementation(new LabelServiceImpl(registryStore, labelStore, volumeRegistry,
                    getTable(DIRDATAMODEL$TableHandle.TENANT_DOMAINS), stateSubscriber, lockManager));
            virtualIpService.setImplementation(virtualIpHandler);
            policiesService.setImplementation(policiesHandler);
            notificationsService.setImplementation(notificationRuleHandler);
            keystoreService.setImplementation(keystoreHandler);
            federationService.setImplementation(remoteClusterManager);
            networkTestPingService.setImplementation(pingService);
            networkTestMgmtService.setImplementation(networkTestService);
            maintenanceService.setImplementation(new MaintenanceServiceImpl(taskFactory));
            // Maintenance API calls are checked by a validator that reads devices, volumes and the
            // system configuration.
            maintenanceApiService.setImplementation(new MaintenanceServiceImpl2(hostInfo.getUUID(), taskStore,
                    new DeviceModeSwitch(taskStore), lockManager,
                    new MaintenanceTaskValidator(deviceRegistryService, volumeRegistry, subscribers)));
            healthManagerService.setImplementation(new HealthManagerService(healthManager, lockManager));
        } catch (ErrorResponseException e) {
            // If shutdown throws, SystemStateProvider.shutdown is skipped and the error is logged;
            // in every case the original exception is rethrown.
            try {
                shutdown();
                SystemStateProvider.shutdown();
            } catch (Exception e2) {
                Logging.logError(Logging.LEVEL_ERROR, this, e2);
            }
            throw e;
        }
    }

    /**
     * Stops work and executors. It may run after a partial initialize, so some parts check for
     * null. shutdown on an executor rejects new tasks but lets already queued ones run, and
     * nothing here waits for them.
     */
    void shutdown() {
        // Only a settings-built instance became primary, so only it steps down.
        if (parts != null) {
            // Listeners stop their work while the executors still take it.
            registryStore.setPrimary(false);
        }
        // Executors stop in this order, with the event thread and task thread last.
        snapshotCreatorExecutor.shutdown();
        auditLogger.shutdown();
        infoExportExecutor.shutdown();
        accountingExecutor.shutdown();
        quotaExecutor.shutdown();
        maintenanceExecutor.shutdown();
        healthManagerExecutor.shutdown();
        snapshotPollExecutor.shutdown();
        eventExecutor.shutdown();
        taskExecutor.shutdown();

        // Null-safe, so it holds before initialize creates the table.
        shutdownVolumeUsage();

        if (remoteClusterManager != null) {
            remoteClusterManager.shutdown();
        }
        // The metric source stops before the settings-owned parts are released.
        metricSource.shutdown();
        // Runs last, after everything built on the parts has stopped.
        if (parts != null) {
            parts.shutdown();
        }
    }

    /**
     * One metrics client per registered service other than clients; a service set up but without
     * endpoints yet is left to a later round (its empty target would stay cached).
     */
    private Collection<MetricsDataSourceServiceClient> metricsDataSources() {
        // Returns an empty list before initialize. For example, of a client registration, a
        // service with no addresses and a service with two addresses, only the last gets a client,
        // whose channel targets "service:" plus its UUID. Each call creates new channels.
        List<MetricsDataSourceServiceClient> clients = new ArrayList<>();
        if (serviceRegistryTable == null) {
            return clients;
        }
        for (DIRDATAMODEL$NetworkServiceRegistration registration : serviceRegistryTable.getServices()) {
            if (registration.getServiceType()
                    == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT
                    || registration.getNetworkAddressesCount() == 0) {
                continue;
            }
            clients.add(new MetricsDataSourceServiceClient(channelFactory.createChannel(
                    Collections.singletonList("service:" + registration.getUuid()),
                    RetryOptions$RetryBehavior.ONCE_PER_TARGET)));
        }
        return clients;
    }

    /**
     * Stops updates on the usage table if initialize created it.
     */
    void shutdownVolumeUsage() {
        if (volumeUsageTable != null) {
            volumeUsageTable.stopUpdates();
        }
    }

    /**
     * Each Database method delegates to tableDatabase unchanged.
     */
    @Override
    public com.peldavik.registry.database.Table getTable(DIRDATAMODEL$TableHandle handle) {
        return tableDatabase.getTable(handle);
    }

    @Override
    public Index getIndex(
            DIRDATAMODEL$TableHandle handle) {
        return tableDatabase.getIndex(handle);
    }

    @Override
    public Iterable getAllTables() {
        return tableDatabase.getAllTables();
    }

    /**
     * The assert only runs when assertions are enabled; otherwise a null is returned to the
     * caller.
     */
    private RegistryDatabase2 getRegistryDatabase() {
        assert (registryDataSource != null);
        return registryDataSource;
    }

    /**
     * Needs initialize to have set deviceMonitor first.
     */
    public void refreshDeviceMonitor() {
        deviceMonitor.publishPeriodicUpdate();
    }
}

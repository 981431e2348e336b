package com.peldavik.registry;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.alerts.AlertStore;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.access.ServiceNetworkFilter;
import com.peldavik.common.config.PlacementConfig;
import com.peldavik.common.config.RegistryTargets;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.monitoring.notification.Notifier;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.registry.database.DatabaseChangeStreamer;
import com.peldavik.registry.database.DatabaseConfig;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.TableDatabase;
import com.peldavik.registry.database.dao.RuleDao;
import com.peldavik.registry.database.definition.RegistryDatabaseDefinition;
import com.peldavik.registry.failover.FailoverState;
import com.peldavik.registry.resolver.LocalResolver;
import com.peldavik.registry.service.ReplicaSetService;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.config.GlobalConfigurationService;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.server.RpcDispatcher;
import com.peldavik.statuspage.StatusPageSink;
import com.peldavik.statuspage.StatusServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The parts a registry is built on when it is started from its settings: the database in the
 * configured directory, the RPC endpoint, client and server, the status server and the stores the
 * {@link RegistryServer2} constructor takes. The registry database is held in one directory of
 * this machine and this registry is its only replica, so it is primary as soon as it has started.
 */
final class RegistryStartParts {
    /** Worker threads of the RPC server. */
    static final IntegerConstant rpcServerThreads =
            new IntegerConstant("registry.rpc_server_threads", 8);
    /** The device ID the local registry database replica is known by: numeric like every replica
     *  id (DeviceId.getDeviceId parses it), and 0 is no registered device. */
    static final String LOCAL_REPLICA_ID = "0";

    RegistryConfig config;
    GlobalConfigurationService globalConfiguration;
    String[] peerHosts;
    PeriodicScheduler periodicScheduler;
    ExecutorService changeStreamExecutor;
    DatabaseChangeStreamer changeStreamer;
    TableDatabase tableDatabase;
    RegistryDatabase registryStore;
    HostInfo hostInfo;
    UdpRpcService rpcEndpoint;
    RpcClient rpcClient;
    ChannelFactory channelFactory;
    RpcAccessControl accessControl;
    RpcServer rpcServer;
    StatusServer statusServer;
    ReplicaSetService replicaSetService;
    Notifier notifier;
    DnsUpdater dnsUpdater;
    RuleDao ruleDao;
    AlertStore alertStore;
    StatusPageSink statusPageSink;
    FailoverState failoverState;
    LocalResolver localResolver;
    PlacementConfig placementConfig;
    DnsServer dnsServer;

    private RegistryStartParts() {
    }

    /**
     * Opens the database and builds the parts. Nothing listens on a port yet.
     *
     * @throws IOException when the database directory cannot be created.
     */
    static RegistryStartParts create(RegistryConfig config, GlobalConfigurationService globalConfiguration)
            throws IOException {
        RegistryStartParts p = new RegistryStartParts();
        p.config = config;
        p.globalConfiguration = globalConfiguration;
        p.peerHosts = peerHosts(config);
        p.periodicScheduler = PeriodicScheduler.create("R-periodic", 2);

        File directory = config.getDatabaseDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create the registry database directory " + directory);
        }
        Logging.logMessage(Logging.LEVEL_INFO, RegistryStartParts.class, "Registry database in %s", directory);
        p.changeStreamExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(ErrorReporter.getHandler())
                .setNameFormat("R-dbstream-%d").build());
        p.changeStreamer = new DatabaseChangeStreamer(p.changeStreamExecutor);
        p.tableDatabase = new RegistryDatabaseDefinition(new DatabaseConfig(directory, null),
                p.changeStreamer);
        List<DeviceId> localReplicas = new ArrayList<>(Collections.singletonList(
                new DeviceId(LOCAL_REPLICA_ID, config.getUUID().toString())));
        p.registryStore = new RegistryDatabase(p.tableDatabase, localReplicas);
        p.hostInfo = new HostInfo(config.getUUID(), config.getHostName(), config);

        p.rpcEndpoint = new UdpRpcService(config.getRpcPort(), config.getRpcAddresses(), "R");
        p.rpcClient = new RpcClientBuilder()
                .setRegistryTargets(p.peerHosts, config.getHostName())
                .setSslOptions(config.createSslOptions())
                .withName("R-Rcl")
                .build();
        p.channelFactory = p.rpcClient.getChannelFactory();
        p.accessControl = new RpcAccessControl();
        ServiceNetworkFilter serviceNetworks =
                new ServiceNetworkFilter(config.getServiceNetworks(), config.isUsingSSL());
        RpcDispatcher rpcDispatcher = new RpcDispatcher("R", serviceNetworks, rpcServerThreads.get());
        rpcDispatcher.start();
        p.rpcServer = new RpcServer(config.getRpcPort(), config.getRpcAddresses(), rpcDispatcher,
                config.createSslOptions(), null, new CallHistory(), "R");
        p.statusServer = new StatusServer("Registry", config.getHttpPort(), config.getHttpAddress(),
                config.isStatusServerAuthenticationDisabled(), config.getHttpAuthenticationToken());
        p.replicaSetService = new ReplicaSetService(p.tableDatabase.getConfig(), p.accessControl,
                p.tableDatabase.getTable(DIRDATAMODEL$TableHandle.DEVICES));

        p.notifier = new Notifier();
        p.dnsUpdater = new DnsUpdater(config);
        p.ruleDao = new RuleDao();
        p.alertStore = new AlertStore();
        p.statusPageSink = new StatusPageSink();
        p.failoverState = new FailoverState();
        p.localResolver = new LocalResolver();
        p.placementConfig = new PlacementConfig();
        return p;
    }

    /**
     * The configured registry services, or this registry itself at its RPC port when none are
     * configured.
     */
    static String[] peerHosts(RegistryConfig config) {
        String[] services = config.getRegistryServices();
        boolean any = false;
        if (services != null) {
            for (String service : services) {
                any |= !service.trim().isEmpty();
            }
        }
        if (!any) {
            String host = config.getHostName() == null || config.getHostName().isEmpty()
                    ? "localhost" : config.getHostName();
            return new String[] {host + ":" + config.getRpcPort()};
        }
        return RegistryTargets.resolve(config.getHostName(), services);
    }

    /**
     * Stops what {@link #create} and the start built; failures are logged. The RPC server,
     * client and periodic tasks go first, so a zone update of the DNS server waiting on the
     * registry is interrupted and lets the DNS server stop.
     */
    void shutdown() {
        rpcServer.shutdown();
        rpcClient.shutdown();
        periodicScheduler.shutdown();
        if (dnsServer != null) {
            dnsServer.shutdown();
        }
        try {
            statusServer.shutdown();
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_WARN, this, e);
        }
        changeStreamExecutor.shutdown();
        tableDatabase.close();
    }
}

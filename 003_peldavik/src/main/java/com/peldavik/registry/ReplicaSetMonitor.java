/*
 * Listens for replica-set changes and hands each one, with the primary flag, to a ReplicaSetCheck
 * on the given executor, so the listener callback does not block. Its helpers parse configured
 * registry addresses and resolve the current replicas' endpoints over RPC. They also compare the
 * two sets by IP address and push endpoint lists to QNS through the DnsUpdater, logging rather
 * than throwing when the QNS setup is inconsistent.
 */
package com.peldavik.registry;

import com.google.common.collect.Lists;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.CompletionWaiter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.network.DnsConfig;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.rpc.ClientTarget;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.resolver.RpcAddressResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import lombok.SneakyThrows;

/**
 * Compares the configured replica set with the current
 * replica set, and warns if differences are found
 */
public class ReplicaSetMonitor implements DatabaseListener {
    final static Gauge replicaSetMismatchMetric = new Gauge(
            "/registry/replication/differs_from_hostcfg",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "host.cfg and current replica set do not match");
    final String configuredIp;
    final String[] configuredRegistries;
    final RpcClient endpointResolver;
    final DnsUpdater qnsConfig;
    private final Executor executor;

    public ReplicaSetMonitor(String configuredIp,
                             String[] configuredRegistries,
                             RpcClient endpointResolver,
                             DnsUpdater qnsConfig,
                             Executor executor) {
        this.configuredIp = configuredIp;
        this.configuredRegistries = configuredRegistries;
        this.endpointResolver = endpointResolver;
        this.qnsConfig = qnsConfig;
        this.executor = executor;
    }

    @Override
    public void onReplicaSetChanged(ReplicaSet replicas, boolean isPrimary) {
        // run this asynchronously
        try {
            // A rejected task drops only this change; the next replica-set change schedules a
            // fresh check.
            executor.execute(new ReplicaSetCheck(this, replicas, isPrimary));
        } catch (RejectedExecutionException ex) {
            // ignore - the executor is shutting down
        }
    }

    /**
     * No QNS config returns at once, and disabled updates return after an optional warning.
     * Otherwise the endpoints are pushed, with a warning first when dnsId lacks the QNS domain
     * suffix. A dnsId that has the suffix but not the configured QNS id is logged as an error, yet
     * the update still goes ahead.
     */
    void updateQnsEndpoints(String dnsId, List qnsEndpoints) {
        QnsConfig qns = this.qnsConfig.getQnsConfig();
        if (qns == null) {
            return;
        }
        // For example, with configured QNS id x, a dnsId of y followed by the suffix counts as
        // present but, lacking x, triggers the error below.
        boolean qnsAuthParamsPresent = dnsId.endsWith(QnsConfig.DOMAIN_SUFFIX.get());
        if (qnsAuthParamsPresent && !dnsId.contains(qnsConfig.getQnsId())) {
            Logging.logMessage(Logging.LEVEL_ERROR, DnsUpdater.class,
                    "The system configuration ('qmgmt systemconfig edit') contains QNS id %s"
                            + " to update, but the registry configuration in /etc/peldavik/host.cfg"
                            + " uses a different QNS configuration %s, probably from an old installation."
                            + " This may render the setup unustable when Registry replica sets change."
                            + " Please update your host.cfg on all nodes to the actual QNS id %s",
                    qnsConfig.getQnsId(), dnsId, qnsConfig.getQnsId());
        }
        if (!qnsConfig.isUpdateEnabled()) {
            if (qnsAuthParamsPresent) {
                Logging.logMessage(Logging.LEVEL_WARN, DnsUpdater.class,
                        "Found QNS name 'registry=<id>.mypeldavik.example' in "
                                + "/etc/peldavik/registry.cfg for Registry discovery, but there "
                                + "is no QNS update configured. Please add qns.id=<qns id> to /etc/peldavik/registry.cfg "
                                + "to trigger creating QNS credentials and configuring auto-update.");
            }
            return;
        }
        if (!qnsAuthParamsPresent) {
            Logging.logMessage(Logging.LEVEL_WARN, DnsUpdater.class,
                    "Configured QNS updates, for using it for discovery, please "
                    + "set registry=" + qnsConfig.getQnsId() + QnsConfig.DOMAIN_SUFFIX.get()
                    + " in your /etc/peldavik/host.cfg on all hosts, or remove the"
                    + " QNS configuration via 'qmgmt systemconfig edit'");
        }

        try {
            qns.updateEndpoints(qnsEndpoints, true);
        } catch (AccessDeniedException ex) {
            // Access denial is logged as an error only when the dnsId carries the QNS suffix;
            // otherwise it is logged at info level.
            if (qnsAuthParamsPresent) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Failed to update QNS endpoints (%s). This may render "
                                + "your installation unusable. Please remove your QNS "
                                + "configuration via 'qmgmt systemconfig edit', and "
                                + "consider configuring a local SRV record in "
                                + "your DNS zone.", ex.getMessage());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Failed to update QNS endpoints, consider removing the "
                                + "QNS configuration via 'qmgmt systemconfig edit': %s",
                        ex.getMessage());
            }
        } catch (Exception e) {
            // Any other failure is logged with the exception and swallowed, so this method returns
            // normally.
            Logging.logMessage(Logging.LEVEL_ERROR,
                               this, "Failed to update QNS endpoints: %s", e);
        }
    }

    /**
     * compares replica set with the statically configured replica set from host.cfg
     */
    boolean allReplicasMatch(List configured, List actual) {
        // Every actual address must equal an IP that some configured host name resolves to; ports
        // are ignored. An empty actual list matches, and a non-empty one never matches an empty
        // configured list. Each actual address resolves all configured hosts again, so the check
        // blocks on DNS lookups.
        for (InetSocketAddress address: (List<InetSocketAddress>) actual) {
            boolean found = false;
            // deal with DNS names not being resolved in replica sets
            for (InetSocketAddress host: (List<InetSocketAddress>) configured) {
                try {
                    InetAddress[] allAddresses = InetAddress.getAllByName(host.getHostString());
                    for (InetAddress hostAddress: allAddresses) {
                        if (hostAddress.equals(address.getAddress())) {
                            found = true;
                            break;
                        }
                    }
                } catch (UnknownHostException e) {
                    // An unresolvable configured host is logged and skipped; it can never match,
                    // but it does not end the comparison.
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                       "Unknown host in configuration: %s", e.getMessage());
                    continue;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    static List resolveReplicaEndpoints(
            ReplicaSet replicas, RpcClient client) {
        List endpoints = Lists.newArrayList();
        for (DeviceId deviceId : replicas.getDeviceIds()) {
            CompletionWaiter waiter = CompletionWaiter.create();
            client.resolveEndpoints(deviceId.getDeviceId(), waiter);
            List<ClientTarget> replicaEndpoints = (List<ClientTarget>) waiter.getResult().result;
            if (replicaEndpoints == null) {
                throw new ErrorResponseException(
                        RPC$ErrorType.ENTITY_NOT_FOUND,
                        "ReplicaSetChecker did not find endpoints for %s",
                        deviceId);
            }
            for (ClientTarget endpoint : replicaEndpoints) {
                endpoints.add(endpoint.getAddress());
            }
        }
        return endpoints;
    }

    static List parseReplicaSetAddresses(String[] addresses,
                                                 String configuredIp) {
        // A single entry without a colon is treated as one name resolved through
        // RpcAddressResolver; any other input is read as host:port entries.
        if (addresses.length == 1 && !addresses[0].contains(":")) {
            return RpcAddressResolver.resolve(
                    addresses[0], configuredIp,
                    7, DnsConfig.getDefault());
        }

        List result = Lists.newArrayList();
        for (int i = 0; i < addresses.length; i++) {
            // Entries that do not split into exactly two parts are skipped. "reg1:32638" becomes
            // host reg1 with port 32638, while "reg1" in a list of several, or an IPv6 literal
            // with many colons, is dropped.
            String[] hostAndPort = addresses[i].split(":");
            if (hostAndPort.length != 2) {
                continue;
            }
            // A non-numeric port makes Integer.parseInt throw NumberFormatException, and a port
            // outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException; neither
            // is caught here.
            InetSocketAddress endpoint = new InetSocketAddress(
                    hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            result.add(endpoint);
        }
        return result;
    }

}

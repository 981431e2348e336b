/*
 * Runs the DNS service while the system configuration enables it, and keeps its zone in step with
 * the service registry. A configuration change starts or stops a UDP server with a
 * DnsQueryHandler. Starting also schedules ZoneUpdateTask, which calls updateZone periodically.
 * Each update asks the registry for directory, S3 proxy, API proxy and web console services, and
 * turns the available ones into a list of exact and wildcard ZoneEntry objects plus nameserver
 * names. It then hands the resulting Zone to the query handler. startServer, shutdown and
 * updateZone are synchronized on this object, so an update never overlaps a start or stop.
 */
package com.peldavik.registry;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static java.util.Collections.singletonList;

import com.peldavik.common.config.ConfigurationListener;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.pbrpc.udp.UdpServer;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A simple DNS server for the API, console and S3 proxy hosts. There are two kinds of entries:
 * <ul>
 * <li>exact entries representing a fixed DNS name and a set of IPv4 and IPv6 addresses that the DNS
 * should point to, and</li>
 * <li>wildcard entries representing wildcards in a domain and a set of IPv4 and IPv6 addresses that
 * the DNS should point to.</li>
 * </ul>
 */
public class DnsServer implements ConfigurationListener {
    /**
     * Converted with getInS and passed to Zone, where it becomes the TTL of every record served; 5
     * seconds by default.
     */
    private static final TimeConstant timeToLive =
            new TimeConstant("dns.timeToLive", 5, TimeUnit.SECONDS);
    /**
     * Interval between zone rebuilds, 10 seconds by default; the first rebuild runs with zero
     * delay right after start.
     */
    private static final TimeConstant serviceListUpdatePeriod =
            new TimeConstant("dns.serviceListUpdatePeriod", 10, TimeUnit.SECONDS);
    /**
     * The domain where the system configuration sets none. When both are empty, the api and
     * console entries are left out and only S3 wildcard entries are served.
     */
    private static final StringConstant domain =
            new StringConstant("dns.domain", "");

    /**
     * Runs the periodic ZoneUpdateTask.
     */
    private final PeriodicScheduler executor;
    /**
     * UDP port and local addresses handed to each new UdpServer built by startServer.
     */
    private final int port;
    private final InetAddress[] addresses;

    /** Client to ask for service registrations. */
    private DIRREGISTRYServiceClient registryClient;

    /** Information about this node's host. */
    private RegistryConfig hostInfo;

    /**
     * Both are null while the server is stopped; startServer and shutdown use a non-null
     * queryHandler as the test for running.
     */
    private UdpServer rpcServer;
    private DnsQueryHandler queryHandler;
    /**
     * S3 proxy hostnames from the last enabling configuration, empty until then; ZoneUpdateTask
     * passes them to updateZone, which makes one wildcard entry for each.
     */
    List hostnames;
    /** The system configuration's DNS domain, "" where it sets none. */
    volatile String configuredDomain = "";
    /**
     * Handle of the scheduled ZoneUpdateTask, set only while the server runs, as the asserts in
     * startServer and shutdown expect.
     */
    private ScheduledFuture zoneUpdateFuture;

    /**
     * Only stores its arguments; nothing listens until an enabling configuration arrives through
     * onConfigurationChanged.
     */
    public DnsServer(PeriodicScheduler executor, int port, InetAddress[] addresses,
            DIRREGISTRYServiceClient registryClient, RegistryConfig hostInfo) {
        this.executor = executor;
        this.port = port;
        this.addresses = addresses;
        this.registryClient = registryClient;
        this.hostInfo = hostInfo;
        this.hostnames = Collections.emptyList();
    }

    @Override
    public void onConfigurationChanged(GLOBALCONFIGURATION$SystemConfiguration globalConfig) {
        // A null configuration leaves the server as it is.
        if (globalConfig == null) {
            return;
        }
        if (globalConfig.getDnsServerConfig().getEnable()) {
            // Hostnames and domain are stored before startServer. If the server already runs,
            // startServer returns at once and the next periodic update picks up the new values.
            hostnames = globalConfig.getS3Proxy().getHostnameList();
            configuredDomain = globalConfig.getDnsServerConfig().getDomain();
            try {
                startServer();
            } catch (IOException e) {
                // A failed start is only logged; the next enabling configuration tries again,
                // because startServer clears its fields on failure.
                logMessage(LEVEL_WARN, this, "Could not start DNS server: %s", e.toString());
            }
        } else {
            shutdown();
        }
    }

    synchronized void startServer() throws IOException {
        // Returns early when already running, so repeated enabling configurations start only one
        // server.
        if (queryHandler != null) {
            return;
        }
        logMessage(LEVEL_INFO, this, "Enabling DNS server on port %d", port);
        rpcServer = new UdpServer(port, addresses, "R-dns", 1);
        // The handler registers itself with the UDP server in its constructor, before start. It
        // begins with an empty zone that answers NXDOMAIN until the first update.
        queryHandler = new DnsQueryHandler(rpcServer);
        try {
            rpcServer.start();
        } catch (Throwable e) {
            // Clearing both fields lets a later call try again instead of returning early.
            queryHandler = null;
            rpcServer = null;
            throw e;
        }
        assert zoneUpdateFuture == null;
        // Zero initial delay fills the zone as soon as the server is up.
        zoneUpdateFuture = executor.schedulePeriodically(new ZoneUpdateTask(
                this), 0, serviceListUpdatePeriod.getInMs());
    }

    synchronized void shutdown() {
        if (queryHandler == null) {
            assert zoneUpdateFuture == null;
            return;
        }
        try {
            if (zoneUpdateFuture != null) {
                // cancel(true) also interrupts an update that is running at that moment.
                zoneUpdateFuture.cancel(true);
            }
            rpcServer.shutdown();
            zoneUpdateFuture = null;
            rpcServer = null;
            queryHandler = null;
        } catch (Throwable e) {
            logError(LEVEL_ERROR, this, e);
        }
    }

    /**
     * Rebuilds the whole zone from a fresh registry query, and the given hostnames become wildcard
     * entries. Any IOException or ErrorResponseException ends the update before setZone, so the
     * handler keeps serving its previous zone. This includes name parsing failures from Zone,
     * whose exceptions are IOExceptions.
     */
    synchronized void updateZone(List<String> hostnames) throws IOException, ErrorResponseException {
        DIRREGISTRY$GetServicesResponse srvRegistry = registryClient.getServices(DIRREGISTRY$GetServicesRequest
                .newBuilder()
                .addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.DIRECTORY_SERVICE)
                .addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.S3_PROXY)
                .addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY)
                .addServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.WEBCONSOLE)
                .build());

        Set<String> zoneDirectories = new HashSet<>();
        Set<InetAddress> s3IPv4 = new HashSet<>();
        Set<InetAddress> s3IPv6 = new HashSet<>();
        Set<InetAddress> apiIPv4 = new HashSet<>();
        Set<InetAddress> apiIPv6 = new HashSet<>();
        Set<InetAddress> webconsoleIPv4 = new HashSet<>();
        Set<InetAddress> webconsoleIPv6 = new HashSet<>();
        for (DIRREGISTRY$ServiceDescription srv : srvRegistry.getServiceList()) {
            // Services marked unavailable add neither addresses nor nameservers.
            if (!srv.getIsAvailable()) {
                continue;
            }
            switch (srv.getServiceType()) {
            case DIRECTORY_SERVICE:
                // Each available directory service host becomes a nameserver of the zone.
                zoneDirectories.add(srv.getHostname());
                break;
            case S3_PROXY:
                collectAddresses(srv, s3IPv4, s3IPv6);
                break;
            case API_PROXY:
                collectAddresses(srv, apiIPv4, apiIPv6);
                break;
            case WEBCONSOLE:
                collectAddresses(srv, webconsoleIPv4, webconsoleIPv6);
                break;
            }
        }
        // Exact entries get at most one address per family; when several exist, the one picked
        // depends on HashSet iteration order.
        List apiIPv4List = apiIPv4.isEmpty()
                ? Collections.emptyList()
                : singletonList(apiIPv4.iterator().next());
        List apiIPv6List = apiIPv6.isEmpty()
                ? Collections.emptyList()
                : singletonList(apiIPv6.iterator().next());
        List webconsoleIPv4List = webconsoleIPv4.isEmpty()
                ? Collections.emptyList()
                : singletonList(webconsoleIPv4.iterator().next());
        List webconsoleIPv6List = webconsoleIPv6.isEmpty()
                ? Collections.emptyList()
                : singletonList(webconsoleIPv6.iterator().next());

        List<ZoneEntry> entries = new ArrayList<>();
        // The domain from the system configuration wins and the constant is the fallback; with
        // both empty, no api or console entry exists.
        String zoneDomain = configuredDomain.isEmpty() ? domain.get() : configuredDomain;
        if (!zoneDomain.isEmpty()) {
            entries.add(new ZoneEntry(MatchType.EXACT, "api", zoneDomain,
                    apiIPv4List, apiIPv6List));
            entries.add(new ZoneEntry(MatchType.EXACT, "console", zoneDomain,
                    webconsoleIPv4List, webconsoleIPv6List));
        }
        // Every S3 wildcard entry shares the same full address sets.
        for (String hostname : hostnames) {
            entries.add(new ZoneEntry(MatchType.WILDCARD, "", hostname,
                    s3IPv4, s3IPv6));
        }

        // The host's name becomes the SOA primary server. The SMTP default sender becomes the
        // administrator mailbox, or "." when none is set. Zone falls back to the root name for any
        // value it cannot parse.
        String adminName = hostInfo.getHostName();
        String dnsNotifyEmail = !hostInfo.getMailSmtpDefaultSender().isEmpty()
                ? hostInfo.getMailSmtpDefaultSender()
                // no admin email address available
                : ".";
        Zone zone = new Zone(timeToLive.getInS(), adminName, dnsNotifyEmail, entries,
                zoneDirectories);
        // setZone discards a zone whose content equals the current one, so an unchanged registry
        // keeps the old serial.
        queryHandler.setZone(zone);
    }

    private static void collectAddresses(DIRREGISTRY$ServiceDescription sd, Set<InetAddress> outIPv4,
            Set<InetAddress> outIPv6) throws UnknownHostException {
        for (DIRDATAMODEL$NetworkEndpoint addr : sd.getNetworkAddressesList()) {
            // An address that does not parse or resolve throws UnknownHostException, an
            // IOException, which aborts the whole update.
            InetAddress host = InetAddress.getByName(addr.getIpAddress());
            // Addresses are sorted into the two sets by the family of the resulting InetAddress.
            if (host instanceof Inet4Address) {
                outIPv4.add(host);
            } else if (host instanceof Inet6Address) {
                outIPv6.add(host);
            }
        }
    }
}

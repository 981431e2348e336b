/*
 * Announces this service to the registry. It works out which local IP addresses to advertise,
 * builds a registration request holding those endpoints plus a status server endpoint, and sends
 * it, optionally after removing every location stored for the service's UUID. Address selection
 * uses configured addresses when present. Otherwise it lists the host's interfaces, dropping
 * wildcard, loopback, link-local and NFS HA sub-interface addresses, then picks as primary the
 * address whose network contains the default gateway. A loopback address chosen on the detection
 * path is passed to warnLoopback, which logs an error and calls FatalHandler.haltWith.
 */
package com.peldavik.registry.client;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.common.config.ServiceConfig;
import com.peldavik.network.AddressParser;
import com.peldavik.network.LocalAddressResolver;
import com.peldavik.foundation.FatalHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRREGISTRY$DeregisterAllLocationsRequest;
import com.peldavik.proto.DIRREGISTRY$RegisterServiceRequest;
import com.peldavik.proto.DIRREGISTRY$RegisterServiceRequest$Builder;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.rdma.RdmaState;
import com.peldavik.rdma.RdmaRuntime;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ServiceRegistrar {

    /**
     * Sub-interfaces whose names end with this suffix are treated as NFS HA virtual interfaces,
     * and their addresses are dropped from the detected list.
     */
    private final static String nfsHaSuffix = ":qb";

    /**
     * Registers with no additional test-service endpoint; the status token may be null, in which
     * case none is sent.
     */
    public static void register(final DIRREGISTRYServiceClient registryClient,
            final ServiceConfig dynConfig, boolean deregisterFirst,
            final String statusToken/* nullable */) {
        registerWithEndpoint(registryClient, dynConfig, null, deregisterFirst,
                statusToken);
    }

    public static void registerWithEndpoint(
            final DIRREGISTRYServiceClient registryClient,
            final ServiceConfig dynConfig,
            final DIRDATAMODEL$NetworkEndpoint testServiceEndpoint /* nullable */,
            boolean deregisterFirst, final String statusToken/* nullable */) {
        // When requested, every location the registry holds for this service's UUID is removed
        // before the new registration request is built and sent.
        if (deregisterFirst) {
            deregisterAll(registryClient, dynConfig.getUUID().toString());
        }

        // All values come from the service config, and the same UUID string serves as both the
        // deregistration key and the registered service UUID.
        doRegister(registryClient, dynConfig, dynConfig.getUUID().toString(),
                dynConfig.getPublicIpOrBindAddresses(),
                dynConfig.getRpcPort(), dynConfig.getHttpAddress(),
                dynConfig.getHttpPort(), statusToken, testServiceEndpoint);
    }

    /**
     * @param publicIpOrPrimaryAddresses
     *            The configured public IP or bind addresses, or null to
     *            auto-detect them.
     */
    private static void doRegister(
            final DIRREGISTRYServiceClient registryClient,
            final ServiceConfig dynConfig, final String uuid,
            final List<InetAddress> publicIpOrPrimaryAddresses,
            final int port, final InetAddress statusAddress,
            final int statusPort, final String statusToken/* nullable */,
            final DIRDATAMODEL$NetworkEndpoint testServiceEndpoint /* nullable */) {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                ServiceRegistrar.class,
                "Trying to register this service (uuid %s, rpc port %d [%s], http port %d [%s])",
                uuid,
                port,
                publicIpOrPrimaryAddresses == null ? "auto-detect IP addresses"
                        : Joiner.on(",").join(publicIpOrPrimaryAddresses),
                statusPort,
                statusAddress == null ? "all interfaces" : statusAddress);

        final List<DIRDATAMODEL$NetworkEndpoint> endpoints = new ArrayList<>();
        // Passes null for preferred interface addresses, so the preferred-address override in
        // detectAddresses never applies on this path; endpoints receives one PLAIN endpoint per
        // available address.
        final InetAddress defaultRoute = detectAddresses(
                publicIpOrPrimaryAddresses, null, uuid,
                port, endpoints);
        final DIRDATAMODEL$NetworkEndpoint defaultRouteEndpoint = newEndpoint(
                defaultRoute,
                port, DIRDATAMODEL$NetworkEndpoint$Protocol.PLAIN);
        // Protobuf messages compare by value, so the primary endpoint is added only when no listed
        // endpoint has the same address, port and protocol. With one configured address,
        // detectAddresses leaves the list empty, and the primary becomes its only entry.
        if (! endpoints.contains(defaultRouteEndpoint)) {
            endpoints.add(defaultRouteEndpoint);
        }

        Logging.logMessage(
                Logging.LEVEL_INFO,
                ServiceRegistrar.class,
                "Registering this service (%s) with endpoints %s and HTTP status server port %d",
                uuid, Lists.transform(endpoints, new NetworkEndpointFormatter()), statusPort);

        // With no status address configured, the status endpoint advertises the primary address on
        // the status port with the HTTP protocol.
        final DIRDATAMODEL$NetworkEndpoint statusServer = newEndpoint(
                statusAddress == null ? defaultRoute
                        : statusAddress, statusPort,
                DIRDATAMODEL$NetworkEndpoint$Protocol.HTTP);

        // RDMA is reported as enabled only when the RDMA runtime's state is INITIALIZED at the
        // moment the request is built. The primary endpoint appears both as the default gateway
        // address and, through endpoints, among the other addresses.
        DIRREGISTRY$RegisterServiceRequest$Builder requestBuilder = DIRREGISTRY$RegisterServiceRequest
                .newBuilder()
                .setServiceUuid(uuid)
                .setDefaultGatewayAddress(defaultRouteEndpoint)
                .addAllOtherAddress(endpoints)
                .setRdmaEnabled(RdmaRuntime.getState() == RdmaState.INITIALIZED)
                .setStatusServer(statusServer);
        if (statusToken != null) {
            requestBuilder.setStatusServerToken(statusToken);
        }
        if (testServiceEndpoint != null) {
            DIRDATAMODEL$NetworkEndpoint ext = testServiceEndpoint;
            // A test endpoint with no IP address inherits the primary address while keeping its
            // port and other fields, since toBuilder copies the rest of the message.
            if (! ext.hasIpAddress()) {
                ext = ext.toBuilder().setIpAddress(
                        defaultRoute.getHostAddress()).build();
            }
            requestBuilder.setAdditionalServiceAddress(ext);
        }

        final DIRREGISTRY$RegisterServiceRequest request = requestBuilder.build();
        // A RuntimeException is logged and then rethrown, so the caller learns that
        // registration failed.
        try {
            registryClient.registerService(request);
            Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                    "Service registration successfully completed");
        } catch (RuntimeException err) {
            Logging.logMessage(Logging.LEVEL_WARN, ServiceRegistrar.class,
                    "Service registration unsuccessful %s: %s (request: %s)",
                    uuid, err.getMessage(), TextFormat.shortDebugString(request));
            throw err;
        }
    }

    /**
     * Returns the primary address to register and appends an endpoint for
     * every available address to the provided list.
     */
    @SneakyThrows
    public static InetAddress detectAddresses(final List<InetAddress> publicIp,
            final List<InetAddress> additionalPreferredInterfaceAddresses,
            final String serviceUuid, final int port, List<DIRDATAMODEL$NetworkEndpoint> out) {
        // out must arrive empty because this method fills it, and a configured list must be null
        // or hold at least one address.
        assert out.isEmpty() : "Output parameter";
        assert publicIp == null || ! publicIp.isEmpty()
                : "publicIpOrBindAddresses must not be empty if set";

        // Exactly one configured address is returned as the primary without scanning interfaces,
        // and out stays empty; doRegister then adds that address as the only endpoint.
        if ((publicIp != null) && (publicIp.size() == 1)) {
            final InetAddress defaultRouteAddr = publicIp.get(0);
            Logging.logMessage(
                    Logging.LEVEL_INFO,
                    ServiceRegistrar.class,
                    "%s will register IP address %s from the service configuration file",
                    serviceUuid, defaultRouteAddr);
            assert out.isEmpty();
            return defaultRouteAddr;
        }

        // The default gateway picks the primary address below; when it is null, findRoutedAddress
        // settles on the first local address instead.
        final InetAddress configuredGateway = LocalAddressResolver.getDefaultGateway();

        final Enumeration<NetworkInterface> localNetworkInterfaces = NetworkInterface
                .getNetworkInterfaces();

        // Local interfaces are listed even when two or more addresses are configured, because the
        // gateway match searches the host's real interface addresses.
        final List<InterfaceAddress> localInterfaceAddresses = listLocalInterfaces(localNetworkInterfaces);
        // Two or more configured addresses become the advertised set as given; with none
        // configured, every filtered local address is advertised in interface enumeration order.
        final InetAddress[] availableAddresses = (publicIp != null)
                && ! publicIp.isEmpty() ? publicIp
                .toArray(new InetAddress[publicIp.size()])
                : toInetAddressArray(localInterfaceAddresses);

        // Guava's checkState throws IllegalStateException here, for example on a host with no
        // configured address whose only addresses are loopback or link-local.
        Preconditions.checkState(
                availableAddresses.length > 0,
                "Cannot detect any network interfaces. Please add a public_ip override to the service config file.");

        InetAddress primaryAddress = findRoutedAddress(configuredGateway,
                localInterfaceAddresses);

        // with bind addresses, the routed address is only kept if it is one of
        // them; otherwise the first bind address is used below
        if (publicIp != null && ! publicIp.isEmpty()) {
            primaryAddress = (publicIp.contains(primaryAddress) ? primaryAddress
                    : null);
        }

        // All interfaces are scanned again without the loopback filter. The break leaves only the
        // current interface's address loop, so scanning continues, and the last interface holding
        // a preferred address sets the primary.
        if (additionalPreferredInterfaceAddresses != null
                && ! additionalPreferredInterfaceAddresses.isEmpty()) {
            boolean addrOverridden = false;
            Enumeration<NetworkInterface> adapters = NetworkInterface
                    .getNetworkInterfaces();
            while (adapters.hasMoreElements()) {
                NetworkInterface adapter = adapters.nextElement();
                for (InterfaceAddress addr : adapter.getInterfaceAddresses()) {
                    InetAddress ip = addr.getAddress();
                    if (additionalPreferredInterfaceAddresses.contains(ip)) {
                        if (ip.equals(primaryAddress)) {
                            Logging.logMessage(
                                    Logging.LEVEL_DEBUG,
                                    null,
                                    "Detected preferred ip and primary ip are identical: %s",
                                    primaryAddress);
                        } else {
                            primaryAddress = ip;
                            Logging.logMessage(
                                    Logging.LEVEL_DEBUG,
                                    null,
                                    "Detected preferred ip address overriding primary ip: %s",
                                    primaryAddress);
                            if (ip.isAnyLocalAddress()) {
                                Logging.logMessage(Logging.LEVEL_DEBUG, null,
                                        "WARNING: Announcing local address/localhost as primary interface (%s). Please check your configuration.",
                                        primaryAddress);
                            }
                        }
                        // The flag is set even when the preferred address already equals the
                        // primary, so the warning below fires only if no interface holds any
                        // preferred address.
                        addrOverridden = true;
                        break;
                    }
                }
            }
            if (! addrOverridden) {
                Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                        null,
                        "WARNING: None of the local interfaces has an ip address that was specified in the list of preferred interfaces (%s). Please check your configuration.",
                        additionalPreferredInterfaceAddresses);
            }
        }
        // XXX What happens if primaryAddress is in other subnet than actual
        // interfaces?
        if (primaryAddress == null) {
            // No routed primary address: fall back to the first address
            primaryAddress = availableAddresses[0];
            Logging.logMessage(
                    Logging.LEVEL_DEBUG,
                    null,
                    "Cannot retrieve default gateway address, using first interface as primary address: %s. If this is not the correct address, please add a public_ip override to the service config file.",
                    primaryAddress);
        }
        if (primaryAddress.isLoopbackAddress()) {
            // we don't want to continue starting the service:
            warnLoopback(serviceUuid, primaryAddress);
        }

        // Each available address becomes a PLAIN endpoint on the RPC port, in array order. A
        // primary taken from the preferred list may be missing from it, which is why doRegister
        // adds the primary endpoint when it is absent.
        for (InetAddress ina : availableAddresses) {
            out.add(newEndpoint(ina, port, DIRDATAMODEL$NetworkEndpoint$Protocol.PLAIN));

            if (ina.isLoopbackAddress()) {
                // we don't want to continue starting the service:
                warnLoopback(serviceUuid, ina);
            }
        }
        return primaryAddress;
    }

    /**
     * Logs the loopback address at error level, then hands the fixed code to
     * FatalHandler.haltWith; both call sites expect startup not to continue.
     */
    private static void warnLoopback(String serviceUuid, InetAddress ina) {
        Logging.logMessage(
                Logging.LEVEL_ERROR,
                ServiceRegistrar.class,
                "%s is about to announce a loopback address to the registry (%s). "
                        + "Likely this will not work. "
                        + "Check your /etc/hosts for correct hostname resolution.",
                serviceUuid, ina);
        FatalHandler.haltWith(10);
    }

    /**
     * Copies only the InetAddress of each entry, keeping list order and dropping the prefix
     * length.
     */
    private static InetAddress[] toInetAddressArray(List<InterfaceAddress> in) {
        InetAddress[] out = new InetAddress[in.size()];
        int index = 0;
        for (InterfaceAddress ifAddr : in) {
            out[index++] = ifAddr.getAddress();
        }
        return out;
    }

    /**
     * Sends one request naming only the UUID, so every location of that service is cleared, not
     * just the ones about to be registered again.
     */
    private static void deregisterAll(
            DIRREGISTRYServiceClient registryClient,
            final String uuid) {
        registryClient.deregisterAllLocations(DIRREGISTRY$DeregisterAllLocationsRequest
                .newBuilder()
                .setServiceUuid(uuid)
                .build());
    }

    static List<InterfaceAddress> listLocalInterfaces(
            Enumeration<NetworkInterface> localNetworkInterfaces) {
        // A linked list keeps interface enumeration order, which decides both the gateway match
        // order and the first-address fallback.
        List<InterfaceAddress> localInterfaceAddresses = Lists.newLinkedList();

        while (localNetworkInterfaces.hasMoreElements()) {
            NetworkInterface iface = localNetworkInterfaces.nextElement();
            for (InterfaceAddress localAddress : iface.getInterfaceAddresses()) {
                InetAddress ia = localAddress.getAddress();
                // Wildcard, loopback and link-local addresses are never collected, so they cannot
                // become endpoints through auto-detection.
                if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()
                        || ia.isLinkLocalAddress()) {
                    continue;
                }
                localInterfaceAddresses.add(localAddress);
                Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class,
                        "Found interface %s %s/%d",
                        iface.getName(),
                        localAddress.getAddress(),
                        localAddress.getNetworkPrefixLength());
            }

            Enumeration<NetworkInterface> subInterfaces = iface
                    .getSubInterfaces();
            while (subInterfaces.hasMoreElements()) {
                NetworkInterface subInterface = subInterfaces.nextElement();
                // For each sub-interface with the NFS HA suffix, remove takes out its addresses by
                // InterfaceAddress equality if they were collected earlier; addresses that were
                // never collected leave the list unchanged.
                if (subInterface.getName().endsWith(nfsHaSuffix)) {
                    for (InterfaceAddress localAddress : subInterface
                            .getInterfaceAddresses()) {
                        localInterfaceAddresses.remove(localAddress);
                        Logging.logMessage(
                                Logging.LEVEL_INFO,
                                ServiceRegistrar.class,
                                "Skipping interface %s %s/%d because it seems to be a "
                                        + "virtual interface for NFS HA",
                                iface.getName(),
                                localAddress.getAddress(),
                                localAddress.getNetworkPrefixLength());
                    }
                }
            }
        }
        return localInterfaceAddresses;
    }

    /**
     * Find the first local address whose network contains the gateway.
     *
     * @return That address, the first local address if no gateway is known,
     *         or null if none matches.
     */
    static InetAddress findRoutedAddress(final InetAddress configuredGateway,
            List<InterfaceAddress> localInterfaceAddresses) {
        // An AddressParser is built from each interface address, and the scan stops at the first
        // match. A null result, from an empty list or no match, makes detectAddresses fall back to
        // the first available address.
        for (InterfaceAddress localAddress : localInterfaceAddresses) {
            AddressParser addrParser = new AddressParser(localAddress);

            // A null gateway makes the very first local address match, so the primary follows
            // interface enumeration order.
            if ((configuredGateway == null)
                    || addrParser.contains(configuredGateway)) {
                Logging.logMessage(
                        Logging.LEVEL_INFO,
                        ServiceRegistrar.class,
                        "Detected primary ip on routed interface: %s",
                        localAddress.getAddress());
                return localAddress.getAddress();
            }
        }
        return null;
    }

    /**
     * Text from the first percent sign onward is removed, so an IPv6 host address carrying a scope
     * such as %eth0 is registered without it; IPv4 text has no percent sign and passes unchanged.
     */
    public static DIRDATAMODEL$NetworkEndpoint newEndpoint(InetAddress address, int port,
            DIRDATAMODEL$NetworkEndpoint$Protocol protocol) {
        return DIRDATAMODEL$NetworkEndpoint.newBuilder()
                .setIpAddress(address.getHostAddress().replaceAll("%.*", ""))
                .setPort(port)
                .setProtocol(protocol)
                .build();
    }
}

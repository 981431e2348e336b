/*
 * Decides which registry endpoints to hand out, based on configured client and service network
 * rules. filterEndpoints narrows a list to the endpoints inside the networks for the request's
 * origin. If that filtering would leave nothing, it returns the whole list instead.
 * resolveEndpoint picks one endpoint. It first keeps only endpoints of the resolver address's
 * family, then tries these in order: the remote caller's configured network, the resolver's
 * configured network, a random endpoint in any configured network, the resolver's local interface
 * subnets, and finally the first remaining endpoint. The interface lookup can be replaced via
 * setAddressLookup, and static counters record empty filter results and first-endpoint fallbacks.
 */
package com.peldavik.registry.resolver;

import com.google.common.collect.ImmutableMap;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.network.AddressParser;
import com.peldavik.registry.config.NetworkConfig;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.util.EndpointListFormatter;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EndpointSelector {

    /**
     * Incremented by filterEndpoints when a client request's filtering empties a non-empty list;
     * if no client rules exist, the service rules did that filtering.
     */
    static final Counter2 clientFilterEmptyCounter = new Counter2(
            "/registry/resolver/no_endpoint_after_applying_client_filter_rules",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times a configured client network filter returned an empty list of endpoints");
    /**
     * Incremented by filterEndpoints when a non-client request's filtering empties a non-empty
     * endpoint list.
     */
    static final Counter2 serviceFilterEmptyCounter = new Counter2(
            "/registry/resolver/no_endpoint_after_applying_service_filter_rules",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times a configured service network filter returned an empty list of endpoints");

    /**
     * Counts each time resolveWithFallback reaches its last step and returns the first
     * family-matching endpoint.
     */
    private static final Counter2 fallbackToFirstCounter =
        new Counter2("/registry/resolver/select_fallback_to_first_endpoint", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of times the endpoint selection fell back to the first endpoint");

    private final NetworkConfig config;
    /**
     * Not final so setAddressLookup can replace the default; only the interface-subnet step of
     * resolveWithFallback reads it.
     */
    private NetworkInterfaceLookup addressLookup;

    public EndpointSelector(NetworkConfig config) {
        this.config = config;
        this.addressLookup = new LocalInterfaceLookup();
    }

    public void setAddressLookup(NetworkInterfaceLookup addressLookup) {
        this.addressLookup = addressLookup;
    }

    public List<RESOLVER$NetworkEndpoint> filterEndpoints(List<RESOLVER$NetworkEndpoint> endpoints,
            boolean fromClient) {
        List<RESOLVER$NetworkEndpoint> filtered = selectFilterRules(endpoints, fromClient);
        // The non-empty check keeps an empty input from being counted and logged as a filter that
        // matched nothing.
        if (!endpoints.isEmpty() && filtered.isEmpty()) {
            if (fromClient) {
                clientFilterEmptyCounter.increment();
            } else {
                serviceFilterEmptyCounter.increment();
            }

            Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring network filter because no "
                    + "service endpoint matches filter rule %s; returning all service endpoints: %s",
                fromClient ? "for resolve from a client" : "for resolve from a service",
                        EndpointListFormatter.format(endpoints));
            return endpoints;
        }
        return filtered;
    }

    /**
     * Returns null for a null list, and also, via resolveWithFallback, when no endpoint has the
     * resolver address's family.
     */
    public RESOLVER$NetworkEndpoint resolveEndpoint(final List<RESOLVER$NetworkEndpoint> endpoints,
            final InetAddress remoteAddr,
            final InetAddress resolverAddr,
            final boolean fromClient) {
        if (endpoints == null) {
            return null;
        }

        return resolveWithFallback(endpoints, remoteAddr, resolverAddr, fromClient);
    }

    /**
     * Builds a status-page fragment: a heading and a two-row table showing the configured client
     * and service networks.
     */
    public String getConfigurationHtml() {
        StringBuilder sb = new StringBuilder();

        sb.append("<h3>System Configuration - Network</h3>\n");

        ImmutableMap<String, String> data = ImmutableMap.of(
                "client networks for filtering", String.valueOf(config.getClientNetworks()),
                "service networks for filtering", String.valueOf(config.getServiceNetworks()));
        sb.append(HtmlTables.altMapTable(data, false));

        return sb.toString();
    }

    @Override
    public String toString() {
        return "filter for requests " + "from services " + config.getServiceNetworks() + ", " + "for requests from clients" + config.getClientNetworks();
    }

    /**
     * Client rules apply only when the request is from a client and such rules exist. Otherwise
     * service rules apply to either origin, e.g. a client request with no client rules is filtered
     * by service rules. With no rules at all, the caller's own list object comes back.
     */
    List<RESOLVER$NetworkEndpoint> selectFilterRules(List<RESOLVER$NetworkEndpoint> endpoints, boolean fromClient) {
        List<AddressParser> clientFilterRules = config.getClientNetworks();

        if (fromClient && !clientFilterRules.isEmpty()) {
            return filterByNetworks(endpoints, clientFilterRules);
        }

        List<AddressParser> serviceFilterRules = config.getServiceNetworks();
        if (!serviceFilterRules.isEmpty()) {
            return filterByNetworks(endpoints, serviceFilterRules);
        }

        return endpoints;
    }

    /**
     * resolverAddr must be non-null, since its raw address length and network membership are read.
     * An empty or all-unparsable list yields null.
     */
    RESOLVER$NetworkEndpoint resolveWithFallback(List<RESOLVER$NetworkEndpoint> endpoints,
            InetAddress remoteAddr, InetAddress resolverAddr,
            boolean fromClient) {
        // Once this check passes, old has at least one element, which the final old.get(0) relies
        // on.
        List<RESOLVER$NetworkEndpoint> old = filterByAddressFamily(endpoints, resolverAddr);
        if (old == null)  {
            return null;
        }

        RESOLVER$NetworkEndpoint ep;
        AddressParser remoteNetwork = null;
        // Unlike selectFilterRules, a client request with no client rules does not fall back to
        // service rules here. It skips straight to the interface-subnet step.
        List<AddressParser> cfgRules = fromClient ? config.getClientNetworks() : config.getServiceNetworks();
        assert cfgRules != null;
        if (!cfgRules.isEmpty()) {
            if (remoteAddr != null) {
                // The first network in configuration order that contains the caller wins, even if
                // a later one would hold an endpoint.
                for (AddressParser network : cfgRules) {
                    if (network.contains(remoteAddr)) {
                        remoteNetwork = network;
                        break;
                    }
                }

                if (remoteNetwork != null) {
                    // Takes the first endpoint, in list order, inside the caller's network; if
                    // none is there, the resolver's network is tried next.
                    ep = findEndpointInNetwork(old, remoteNetwork);
                    if (ep != null) {
                        return ep;
                    }
                }
            }
            AddressParser resolverNetwork = null;
            // Reached when the remote address is null, lies in no configured network, or its
            // network has no endpoint.
            for (AddressParser network : cfgRules) {
                if (network.contains(resolverAddr)) {
                    resolverNetwork = network;
                    break;
                }
            }
            if (resolverNetwork != null) {
                ep = findEndpointInNetwork(old, resolverNetwork);
                if (ep != null) {
                    return ep;
                }
            }

            // Any endpoint inside any configured network qualifies; one is chosen at random from
            // them.
            List<RESOLVER$NetworkEndpoint> applicableEndpoints = filterByNetworks(old, cfgRules);
            if (!applicableEndpoints.isEmpty()) {
                return pickRandomEndpoint(applicableEndpoints);
            }
        }

        // Tries each subnet of the local interface that carries resolverAddr, in the order the
        // lookup returns them. A SocketException is swallowed, so the method still falls through
        // to the first endpoint.
        try {
            AddressParser[] interfaceAddresses =
                    addressLookup.lookupInterfaceAddresses(resolverAddr);
            for (AddressParser aif : interfaceAddresses) {
                ep = findEndpointInNetwork(old, aif);
                if (ep != null) {
                    return ep;
                }
            }

        } catch (SocketException ex) {
        }

        fallbackToFirstCounter.increment();
        // Non-empty is guaranteed by the null check after the family filter.
        return old.get(0);
    }

    // Returns the first endpoint found that matches the network.
    private static RESOLVER$NetworkEndpoint findEndpointInNetwork(List<RESOLVER$NetworkEndpoint> in,
            AddressParser network) {
        // Endpoints whose IP cannot be parsed are logged and skipped rather than ending the
        // search; null means no endpoint lies in the network.
        for (RESOLVER$NetworkEndpoint ep : in) {
            InetAddress ipAddress;
            try {
                // For an IP literal, getByName only parses the text; a host name here would
                // trigger a name lookup.
                ipAddress = InetAddress.getByName(ep.getIp());
            } catch (UnknownHostException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, EndpointSelector.class,
                        "Skipping invalid address %s: %s", ep.getIp(), e);
                continue;
            }

            if (network.contains(ipAddress)) {
                return ep;
            }
        }
        return null;
    }

    /**
     * Keeps endpoints whose IP lies in at least one of the networks; unparsable IPs are logged and
     * left out.
     */
    private static List<RESOLVER$NetworkEndpoint> filterByNetworks(List<RESOLVER$NetworkEndpoint> remoteAddrs,
            List<AddressParser> networks) {
        /* filter result set to match filter rules */
        HashSet<RESOLVER$NetworkEndpoint> filteredEndpoints = new HashSet<RESOLVER$NetworkEndpoint>();

        for (RESOLVER$NetworkEndpoint ep : remoteAddrs) {
            InetAddress iep;

            try {
                iep = InetAddress.getByName(ep.getIp());
            } catch (UnknownHostException ex) {
                Logging.logMessage(Logging.LEVEL_ERROR, EndpointSelector.class,
                        "Invalid address %s: %s.", ep.getIp(), ex);
                continue;
            }

            for (AddressParser network : networks) {
                if (network.contains(iep)) {
                    filteredEndpoints.add(ep);
                }
            }
        }
        // Copying out of the HashSet means an endpoint inside two overlapping networks appears
        // once, and the result order is not the input order.
        return new ArrayList<RESOLVER$NetworkEndpoint>(filteredEndpoints);
    }

    private static List<RESOLVER$NetworkEndpoint> filterByAddressFamily(List<RESOLVER$NetworkEndpoint> remoteAddrs,
            InetAddress ipToMatch) {
        List<RESOLVER$NetworkEndpoint> filtered = new ArrayList<RESOLVER$NetworkEndpoint>();
        for (RESOLVER$NetworkEndpoint ep : remoteAddrs) {
            InetAddress address;
            try {
                address = InetAddress.getByName(ep.getIp());
            } catch (UnknownHostException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, EndpointSelector.class,
                        "Invalid address %s: %s", ep.getIp(), e);
                continue;
            }

            if (ipToMatch.getAddress().length == address.getAddress().length) {
                filtered.add(ep);
            }
        }
        // Null instead of an empty list lets resolveWithFallback stop at once with no endpoint.
        return filtered.isEmpty() ? null : filtered;
    }

    private static RESOLVER$NetworkEndpoint pickRandomEndpoint(List<RESOLVER$NetworkEndpoint> remoteAddrs) {
        // Math.random is in [0,1), so truncating its product with the size gives an index from 0
        // to size-1, e.g. 0.7 times 3 gives 2.1, so index 2.
        return remoteAddrs.isEmpty() ? null
                : remoteAddrs.get((int) (Math.random() * remoteAddrs.size()));
    }
}

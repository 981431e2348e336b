/*
 * Answers resolve requests aimed at this registry itself from an endpoint list built once in the
 * constructor out of the registry's detected addresses and RPC port. resolveLocalDevice and
 * resolveLocalService return that list narrowed by EndpointSelector.filterEndpoints when the id
 * names a local device or equals this registry's service id. Otherwise they return null.
 * resolveEndpoint hands single-endpoint selection for a caller-supplied list to the same selector.
 * parseRegistryTargets is a static helper that turns configured registry target strings into
 * addresses, by SRV lookup or plain name lookup.
 */
package com.peldavik.registry.resolver;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.network.DnsConfig;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;
import com.peldavik.registry.client.ServiceRegistrar;
import com.peldavik.rpc.resolver.RpcAddressResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RegistryTargetResolver {

    /**
     * One stateless converter shared by all instances; declared as a raw Function, so transform
     * results are unchecked.
     */
    private static final Function endpointConverter = new EndpointConverter();
    private final DeviceManagerData deviceRegistry;
    private final String serviceId;
    /**
     * Built only in the constructor. filterEndpoints can return this very list when no rules apply
     * or filtering empties it, so callers of the resolve methods may receive the internal list and
     * must not modify it.
     */
    private final List<RESOLVER$NetworkEndpoint> endpoints;
    private final EndpointSelector endpointResolver;

    public RegistryTargetResolver(DeviceManagerData deviceRegistry, String serviceId,
            EndpointSelector endpointResolver,
            int rpcPort,
            List<InetAddress> registryTargetAddrs,
            List<InetAddress> preferredAddrs) {
        this.deviceRegistry = deviceRegistry;
        this.serviceId = serviceId;
        this.endpointResolver = endpointResolver;

        if (preferredAddrs != null && !preferredAddrs.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Using registry IP addresses "
                    + "from host.cfg/srv record as preferred addresses (%s)", preferredAddrs);
        }

        /* determine all local addresses of the registry */
        List<DIRDATAMODEL$NetworkEndpoint> otherAddrs = new ArrayList<DIRDATAMODEL$NetworkEndpoint>();
        // Returns the main registry address and is handed the empty otherAddrs list, which is read
        // right afterwards as the additional addresses.
        InetAddress endpointAddr = ServiceRegistrar.detectAddresses(registryTargetAddrs,
                preferredAddrs, serviceId, rpcPort, otherAddrs);

        this.endpoints = new ArrayList<RESOLVER$NetworkEndpoint>();
        // The main address goes first, so EndpointSelector's last-resort pick of the first
        // family-matching endpoint favours it when the families agree.
        endpoints.add(toEndpoint(endpointAddr, rpcPort));
        // Lists.transform is a lazy view; addAll copies the converted endpoints, so the list holds
        // built resolver endpoints.
        endpoints.addAll(Lists.transform(otherAddrs, endpointConverter));

        Logging.logMessage(Logging.LEVEL_INFO, ServiceRegistrar.class, "Registry RPC target "
                + "fallback resolver uses Registry endpoints %s with %s", Lists.transform(endpoints,
                new EndpointAddressFormatter(this)), endpointResolver);
    }

    public List<RESOLVER$NetworkEndpoint> resolveLocalDevice(final String device,
            final boolean fromClient) {
        // A non-numeric device string throws NumberFormatException, which propagates to the
        // caller.
        long deviceId = Long.parseLong(device);
        if (deviceRegistry.isLocalDevice(deviceId)) {
            List<RESOLVER$NetworkEndpoint> ep;
            ep = endpointResolver.filterEndpoints(endpoints, fromClient);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Successfully resolved local device id %d to %s", deviceId, ep);
            }
            return ep;
        }
        return null;
    }

    public List<RESOLVER$NetworkEndpoint> resolveLocalService(final String serviceId,
            final boolean fromClient) {
        // The parameter shadows the field, so the field is read through this; a null argument
        // gives false and hence null.
        if (this.serviceId.equals(serviceId)) {
            List<RESOLVER$NetworkEndpoint> ep =
                    endpointResolver.filterEndpoints(endpoints, fromClient);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Successfully resolved local "
                        + "service id %s to %s", this.serviceId, ep.toString());
            }
            return ep;
        }
        return null;
    }

    public RESOLVER$NetworkEndpoint resolveEndpoint(final List<RESOLVER$NetworkEndpoint> endpoints,
            final InetAddress remoteAddr,
            final InetAddress resolverAddr,
            final boolean fromClient) {

        // Selects from the caller's list, not from this registry's own endpoints.
        return endpointResolver.resolveEndpoint(endpoints, remoteAddr, resolverAddr, fromClient);
    }

    /**
     * Resolves the given registry targets to addresses. A single target without a port is
     * resolved by a DNS SRV lookup; otherwise the host part of each target is resolved by name.
     */
    public static List<InetAddress> parseRegistryTargets(final String[] addrs,
            final String domain) {
        List<InetAddress> rval = Lists.newArrayList();
        String registryHost;
        // A single target with no colon is treated as a name for the SRV lookup. The ports in the
        // returned socket addresses are dropped and only the addresses are kept.
        if ((addrs.length == 1) && (addrs[0].contains(":") == false)) {
            List<InetSocketAddress> targets = RpcAddressResolver.resolveTargets(addrs[0],
                    domain, 7, DnsConfig.getDefault());
            for (InetSocketAddress target : targets) {
                rval.add(target.getAddress());
            }
        } else {
            for (String registry : addrs) {
                // The host is the text before the first colon, e.g. "reg1:32638" gives "reg1".
                if (registry.contains(":")) {
                    registryHost = registry.substring(0, registry.indexOf(":"));
                } else {
                    registryHost = registry;
                }
                try {
                    InetAddress addr = InetAddress.getByName(registryHost);
                    rval.add(addr);
                } catch (UnknownHostException e) {
                    Logging.logMessage(
                            Logging.LEVEL_WARN,
                            RegistryTargetResolver.class,
                            "Cannot resolve registry target address '%s', please check your configuration!",
                            registryHost);
                }
            }
        }
        return rval;
    }

    private static RESOLVER$NetworkEndpoint toEndpoint(final InetAddress addr, final int port) {
        // getHostAddress appends a %-prefixed scope for scoped IPv6 addresses. The assert keeps
        // such text out of the endpoint IP, which is later parsed back with InetAddress.getByName.
        assert !addr.getHostAddress().contains("%") : addr.getHostAddress();
        // Traffic encryption is set to false explicitly for the registry's main endpoint.
        return RESOLVER$NetworkEndpoint.newBuilder()
                .setIp(addr.getHostAddress())
                .setPort(port)
                .setEncryptTraffic(false)
                .build();
    }
}

package com.peldavik.common.access;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.common.config.ConfigurationListener;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells services from clients by the trusted service networks. A peer with a service
 * certificate is a service only from inside a trusted network; without TLS, any peer from a
 * trusted network is a service and every other peer a client. The networks come from the local
 * configuration and are replaced by those the registry publishes.
 */
public class ServiceNetworkFilter implements IdentityProvider, ConfigurationListener {

    private final boolean usingSsl;
    private volatile List<AddressParser> serviceNetworks;

    public ServiceNetworkFilter(String[] serviceNetworks, boolean usingSsl) {
        this.usingSsl = usingSsl;
        this.serviceNetworks = parse(Arrays.asList(serviceNetworks));
    }

    public void setServiceNetworks(List<REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork> networks) {
        List<String> list = new ArrayList<>();
        for (REMOTECONFIGURATION$RemoteServiceConfiguration$ServiceNetwork network : networks) {
            list.add(network.getNetwork());
        }
        if (!list.isEmpty()) {
            this.serviceNetworks = parse(list);
        }
    }

    /** Takes the trusted service networks of a published system configuration. */
    @Override
    public void onConfigurationChanged(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        if (configuration.getNetwork().getTrustedServiceNetworksCount() > 0) {
            this.serviceNetworks = parse(configuration.getNetwork().getTrustedServiceNetworksList());
        }
    }

    public boolean isInServiceNetwork(InetAddress address) {
        for (AddressParser network : serviceNetworks) {
            if (network.contains(address)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ClientIdentity authenticate(ClientIdentity identity) {
        boolean trusted = isInServiceNetwork(identity.getClientAddress().getAddress());
        if (identity.getServiceType() != ClientIdentity.ServiceType.NOT_YET_AUTHENTICATED) {
            // The type comes from a certificate.
            if (identity.isService() && !trusted) {
                return identity.withServiceType(ClientIdentity.ServiceType.REMOTE_NOT_IN_SERVICE_NETWORK);
            }
            return identity;
        }
        return identity.withServiceType(!usingSsl && trusted
                ? ClientIdentity.ServiceType.SERVICE : ClientIdentity.ServiceType.CLIENT);
    }

    private List<AddressParser> parse(List<String> networks) {
        List<AddressParser> parsed = new ArrayList<>();
        for (String network : networks) {
            try {
                parsed.add(AddressParser.parse(network.trim()));
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Ignoring invalid service network '%s': %s", network, e.getMessage());
            }
        }
        return parsed;
    }

    @Override
    public String toString() {
        return "service networks " + serviceNetworks + (usingSsl ? " (TLS)" : "");
    }
}

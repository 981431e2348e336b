/*
 * Keeps a parsed copy of the network section of the system configuration and replaces it with each
 * configuration the stream delivers. initialize and update share one path: update parses the
 * service and client network lists and the encrypted and RDMA pair lists into AddressParser lists
 * and copies the QoS settings, and initialize then marks the object ready. Every field is volatile
 * and is swapped for a new value rather than modified, so a reader sees either the previous list
 * or the new one.
 */
package com.peldavik.registry.config;

import com.peldavik.common.stream.ConfigSubscriber;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.GLOBALCONFIGURATION$NetworkList;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$QosSettings;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The network section of the system configuration, parsed: the networks services and clients are
 * reached through, the network pairs that use encryption or RDMA and the QoS settings. It follows
 * the configuration stream.
 */
public class NetworkConfig implements ConfigSubscriber {
    private volatile boolean initialized;
    private volatile List<AddressParser> serviceNetworks = Collections.emptyList();
    private volatile List<AddressParser> clientNetworks = Collections.emptyList();
    private volatile List<List<AddressParser>> encryptedPairs = Collections.emptyList();
    private volatile List<List<AddressParser>> rdmaPairs = Collections.emptyList();
    private volatile GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$QosSettings qosConfig;

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void initialize(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        // update runs before the flag is set, so isInitialized turns true only once the fields
        // hold the first configuration.
        update(configuration);
        initialized = true;
    }

    @Override
    public void update(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig network = configuration.getNetwork();
        serviceNetworks = parse(network.getEnabledServiceNetworksList());
        clientNetworks = parse(network.getEnabledClientNetworksList());
        encryptedPairs = parsePairs(network.getEncryptedNetworkPairsList());
        rdmaPairs = parsePairs(network.getRdmaNetworkPairsList());
        // hasQosSettings tells an absent message apart from the default instance that the protobuf
        // getter would otherwise return.
        qosConfig = network.hasQosSettings() ? network.getQosSettings() : null;
    }

    /**
     * Keeps entry order and drops only the bad entries: three entries with the middle one
     * malformed give a list of two.
     */
    private static List<AddressParser> parse(List<String> networks) {
        List<AddressParser> parsed = new ArrayList<>();
        for (String network : networks) {
            try {
                parsed.add(AddressParser.parse(network));
            } catch (ErrorResponseException e) {
                // A malformed entry is left out; the others still apply.
                Logging.logMessage(Logging.LEVEL_WARN, NetworkConfig.class, "Ignoring malformed network '%s': %s",
                        network, e.getMessage());
            }
        }
        return parsed;
    }

    /**
     * One list per pair, in configuration order; a pair whose entries are all malformed stays in
     * the result as an empty list.
     */
    private static List<List<AddressParser>> parsePairs(List<GLOBALCONFIGURATION$NetworkList> pairs) {
        List<List<AddressParser>> parsed = new ArrayList<>();
        for (GLOBALCONFIGURATION$NetworkList pair : pairs) {
            parsed.add(parse(pair.getNetworkList()));
        }
        return parsed;
    }

    public List<AddressParser> getServiceNetworks() {
        return serviceNetworks;
    }

    public List<AddressParser> getClientNetworks() {
        return clientNetworks;
    }

    public List<List<AddressParser>> getEncryptedPairs() {
        return encryptedPairs;
    }

    public List<List<AddressParser>> getRdmaPairs() {
        return rdmaPairs;
    }

    /** Null while none is configured. */
    public GLOBALCONFIGURATION$SystemConfiguration$NetworkConfig$QosSettings getQosConfig() {
        return qosConfig;
    }
}

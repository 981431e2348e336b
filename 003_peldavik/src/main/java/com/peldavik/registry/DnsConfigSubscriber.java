package com.peldavik.registry;

import com.peldavik.common.stream.ConfigSubscriber;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;

/**
 * Hands the system configuration the registry publishes to its DNS server, which starts or stops
 * serving with the DNS server setting.
 */
class DnsConfigSubscriber implements ConfigSubscriber {
    private final DnsServer dnsServer;
    private volatile boolean initialized;

    DnsConfigSubscriber(DnsServer dnsServer) {
        this.dnsServer = dnsServer;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void initialize(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        initialized = true;
        dnsServer.onConfigurationChanged(configuration);
    }

    @Override
    public void update(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        initialized = true;
        dnsServer.onConfigurationChanged(configuration);
    }
}

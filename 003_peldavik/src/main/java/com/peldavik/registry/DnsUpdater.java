package com.peldavik.registry;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.registry.config.SystemConfigurationService;

/**
 * Keeps the cluster's names in the name service current, when the registry configuration gives a
 * name service id and secret; without them nothing is published.
 */
public class DnsUpdater {
    private final RegistryConfig config;
    private volatile SystemConfigurationService configuration;

    public DnsUpdater(RegistryConfig config) {
        this.config = config;
    }

    public void setConfiguration(SystemConfigurationService configuration) {
        this.configuration = configuration;
    }

    public String getQnsId() {
        return Strings.nullToEmpty(config.getQnsId());
    }

    public boolean isUpdateEnabled() {
        return !getQnsId().isEmpty() && !Strings.isNullOrEmpty(config.getQnsSecret());
    }

    /** The name service client, null while updates are not configured. */
    public QnsClient getQnsClient() {
        return isUpdateEnabled() ? new QnsClient(getQnsId(), config.getQnsSecret()) : null;
    }

    public QnsConfig getQnsConfig() {
        QnsClient client = getQnsClient();
        return client == null ? null : new QnsConfig(client);
    }

    /** Bucket names below the S3 name resolve once an S3 proxy is published. */
    public void notifyS3ProxySetup() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "S3 proxy published as s3.%s%s; buckets resolve as <bucket>.s3.%s%s",
                getQnsId(), QnsConfig.DOMAIN_SUFFIX.get(), getQnsId(), QnsConfig.DOMAIN_SUFFIX.get());
    }
}

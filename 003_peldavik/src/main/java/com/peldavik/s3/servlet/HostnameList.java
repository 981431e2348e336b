package com.peldavik.s3.servlet;

import com.google.common.collect.ImmutableList;
import com.peldavik.common.config.ConfigurationListener;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The host names under which clients address the gateway. A request to "bucket.hostname" names
 * its bucket in the host (virtual-hosted style); a request to a listed name itself, or to any
 * other host, names it in the path. The list follows the S3 settings the registry publishes.
 */
public class HostnameList implements ConfigurationListener {
    private volatile List<String> hostnames;

    public HostnameList(String[] hostnames) {
        this.hostnames = normalize(hostnames == null ? ImmutableList.of() : Arrays.asList(hostnames));
    }

    public List<String> getHostnames() {
        return hostnames;
    }

    /**
     * The bucket named by the Host header, or null when the request uses path style.
     *
     * @param host the Host header, with or without port.
     */
    public String bucketFromHost(String host) {
        if (host == null) {
            return null;
        }
        String name = host.toLowerCase(Locale.ROOT);
        int colon = name.lastIndexOf(':');
        if (colon > 0 && name.indexOf(']') < colon) {
            name = name.substring(0, colon);
        }
        for (String h : hostnames) {
            if (name.length() > h.length() + 1 && name.endsWith("." + h)) {
                return name.substring(0, name.length() - h.length() - 1);
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(GLOBALCONFIGURATION$SystemConfiguration configuration) {
        if (configuration.hasS3Proxy() && configuration.getS3Proxy().getHostnameCount() > 0) {
            List<String> updated = normalize(configuration.getS3Proxy().getHostnameList());
            if (!updated.equals(hostnames)) {
                hostnames = updated;
                Logging.logMessage(Logging.LEVEL_INFO, this, "The S3 Gateway accepts the hostnames %s", updated);
            }
        }
    }

    private static List<String> normalize(List<String> names) {
        ImmutableList.Builder<String> b = ImmutableList.builder();
        for (String n : names) {
            if (n != null && !n.trim().isEmpty()) {
                b.add(n.trim().toLowerCase(Locale.ROOT));
            }
        }
        return b.build();
    }
}

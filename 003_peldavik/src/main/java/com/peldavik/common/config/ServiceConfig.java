package com.peldavik.common.config;

import com.google.common.base.Strings;
import com.peldavik.bridge.DeviceConfig;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed view of a service's {@link ServiceProperties}: values are parsed to the type of their
 * {@link PathResolver} key, and setters write back to the properties, so a configuration changed
 * here is seen by everyone holding the same properties.
 */
public class ServiceConfig {

    /** Settings named constant.NAME override the global constant NAME. */
    private static final String CONSTANT_PREFIX = "constant.";

    private final ServiceProperties properties;

    public ServiceConfig(ServiceProperties properties) {
        this.properties = properties;
    }

    /**
     * The parsed value of a key, its default when the file does not set it. Throws
     * IllegalArgumentException when the value does not parse.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(PathResolver key) {
        String raw = properties.getProperty(key.getPropertyString());
        return raw == null ? (T) key.getDefaultValue() : (T) parse(key, raw);
    }

    /** Stores a value; null removes the setting. */
    public void setValue(PathResolver key, Object value) {
        properties.setProperty(key.getPropertyString(), value == null ? null : format(value));
    }

    /** True if every given key that is set parses to its type; failures are logged. */
    public boolean checkParameters(PathResolver[] keys) {
        boolean ok = true;
        for (PathResolver key : keys) {
            try {
                getValue(key);
            } catch (IllegalArgumentException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Invalid value for parameter %s: %s", key.getPropertyString(),
                        e.getMessage());
                ok = false;
            }
        }
        return ok;
    }

    /**
     * TLS files of one endpoint: each file that is set must be readable, and a certificate needs
     * its key (and the other way round). Nothing set is fine (no TLS).
     */
    public boolean checkSslParameters(PathResolver pkcs12, PathResolver ca, PathResolver cert, PathResolver key) {
        boolean ok = true;
        for (PathResolver file : new PathResolver[] {pkcs12, ca, cert, key}) {
            String path = getValue(file);
            // PKCS12 containers may also be given inline (base64), see SslConfig.
            if (!Strings.isNullOrEmpty(path) && file != pkcs12 && !new File(path).canRead()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "File %s given in %s is not readable", path, file.getPropertyString());
                ok = false;
            }
        }
        if (Strings.isNullOrEmpty(getValue(cert)) != Strings.isNullOrEmpty(getValue(key))) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "%s and %s must be set together", cert.getPropertyString(),
                    key.getPropertyString());
            ok = false;
        }
        return ok;
    }

    public int getDebugLevel() {
        return (Integer) getValue(PathResolver.DEBUG_LEVEL);
    }

    public String getLogFileName() {
        return getValue(PathResolver.LOG_FILE);
    }

    public void setLogFileName(String fileName) {
        setValue(PathResolver.LOG_FILE, fileName);
    }

    public boolean getLogStdout() {
        return (Boolean) getValue(PathResolver.LOG_STDOUT);
    }

    public int getRpcPort() {
        return (Integer) getValue(PathResolver.RPC_PORT);
    }

    public void setListenPort(int port) {
        setValue(PathResolver.RPC_PORT, port);
    }

    public InetAddress[] getRpcAddresses() {
        return getValue(PathResolver.RPC_ADDRESSES);
    }

    public int getHttpPort() {
        return (Integer) getValue(PathResolver.HTTP_PORT);
    }

    public void setHttpPort(int port) {
        setValue(PathResolver.HTTP_PORT, port);
    }

    /** The address the status pages bind to; null binds all addresses. */
    public InetAddress getHttpAddress() {
        return getValue(PathResolver.HTTP_ADDRESS);
    }

    public boolean isStatusServerAuthenticationDisabled() {
        return (Boolean) getValue(PathResolver.HTTP_AUTHENTICATION_DISABLED);
    }

    public String getHttpAuthenticationToken() {
        return getValue(PathResolver.HTTP_AUTHENTICATION_TOKEN);
    }

    public boolean isUuidSet() {
        return !Strings.isNullOrEmpty(getValue(PathResolver.UUID));
    }

    public ServiceUuid getUUID() {
        String uuid = getValue(PathResolver.UUID);
        return uuid == null ? null : new ServiceUuid(uuid);
    }

    public void setUuid(ServiceUuid uuid) {
        setValue(PathResolver.UUID, uuid.toString());
    }

    public String getHostName() {
        return getValue(PathResolver.HOSTNAME);
    }

    public void setHostName(String hostName) {
        setValue(PathResolver.HOSTNAME, hostName);
    }

    /** The registry services as given, e.g. {"registry1:7861", "registry2:7861"}. */
    public String[] getRegistryServices() {
        return toStringArray(getValue(PathResolver.REGISTRY_SERVICE_LIST));
    }

    public String getRegistryFsUuid() {
        return getValue(PathResolver.REGISTRY_FS_UUID);
    }

    /** Trusted service networks in CIDR notation, e.g. {"10.0.0.0/8"}; loopback by default. */
    public String[] getServiceNetworks() {
        return toStringArray(getValue(PathResolver.SERVICE_NETWORKS));
    }

    public String getTestDeviceDir() {
        return getValue(PathResolver.TEST_DEVICE_DIR);
    }

    public boolean getRdmaEnabled() {
        return (Boolean) getValue(PathResolver.RDMA_ENABLED);
    }

    public DeviceConfig getRdmaConfig() {
        return new DeviceConfig(getRdmaEnabled(), getValue(PathResolver.RDMA_DEVICE),
                (Integer) getValue(PathResolver.RDMA_PORT), -1, isUsingSSL());
    }

    /**
     * The configured public IPs, else the RPC bind addresses, else null (detect them).
     */
    public List<InetAddress> getPublicIpOrBindAddresses() {
        String publicIp = getValue(PathResolver.PUBLIC_IP);
        if (!Strings.isNullOrEmpty(publicIp)) {
            List<InetAddress> addresses = new ArrayList<>();
            for (String address : toStringArray(publicIp)) {
                addresses.add(toAddress(address));
            }
            return addresses;
        }
        InetAddress[] bind = getRpcAddresses();
        return bind == null ? null : Arrays.asList(bind);
    }

    /** Overrides of global constants: constant.NAME=value gives NAME -> value. */
    public Map<String, String> getConstantOverrides() {
        Map<String, String> overrides = new HashMap<>();
        for (Map.Entry<String, String> e : properties.asMap().entrySet()) {
            if (e.getKey().startsWith(CONSTANT_PREFIX)) {
                overrides.put(e.getKey().substring(CONSTANT_PREFIX.length()), e.getValue());
            }
        }
        return overrides;
    }

    /** SSL needs a CA plus either a PKCS12 container or certificate and key. */
    public boolean isUsingSSL() {
        return !Strings.isNullOrEmpty(getValue(PathResolver.CA))
                && (!Strings.isNullOrEmpty(getValue(PathResolver.PKCS12))
                || (!Strings.isNullOrEmpty(getValue(PathResolver.CERT))
                && !Strings.isNullOrEmpty(getValue(PathResolver.KEY))));
    }

    /** The RPC TLS settings; null without SSL. PKCS12 wins when both forms are set. */
    public SslConfig createSslOptions() {
        if (!isUsingSSL()) {
            return null;
        }
        String ca = getValue(PathResolver.CA);
        String pkcs12 = getValue(PathResolver.PKCS12);
        if (!Strings.isNullOrEmpty(pkcs12)) {
            return new SslConfig(ca, pkcs12, SslEndpointType.CLIENT_SERVER);
        }
        return new SslConfig(ca, (String) getValue(PathResolver.CERT), (String) getValue(PathResolver.KEY),
                SslEndpointType.CLIENT_SERVER);
    }

    /** One "name = value" line per setting; values of password and secret settings are hidden. */
    public String toStringWithoutPasswords() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : properties.asMap().entrySet()) {
            String name = e.getKey().toLowerCase();
            boolean hidden = name.contains("password") || name.contains("secret") || name.contains("passwd");
            sb.append(e.getKey()).append(" = ").append(hidden ? "******" : e.getValue()).append('\n');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return properties.asMap().toString();
    }

    /** Splits a comma or space separated list; null and "" give an empty array. */
    protected static String[] toStringArray(String list) {
        if (list == null || list.trim().isEmpty()) {
            return new String[0];
        }
        return list.trim().split("\\s*[,\\s]\\s*");
    }

    private static Object parse(PathResolver key, String raw) {
        Class<?> type = key.getType();
        try {
            if (type == Integer.class) {
                return Integer.parseInt(raw.trim());
            } else if (type == Boolean.class) {
                String v = raw.trim().toLowerCase();
                if (!v.equals("true") && !v.equals("false")) {
                    throw new IllegalArgumentException("not a boolean: " + raw);
                }
                return Boolean.valueOf(v);
            } else if (type == InetAddress.class) {
                return raw.trim().isEmpty() ? null : toAddress(raw.trim());
            } else if (type == InetAddress[].class) {
                String[] names = toStringArray(raw);
                if (names.length == 0) {
                    return null;
                }
                InetAddress[] addresses = new InetAddress[names.length];
                for (int i = 0; i < names.length; i++) {
                    addresses[i] = toAddress(names[i]);
                }
                return addresses;
            }
            return raw;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + raw);
        }
    }

    private static InetAddress toAddress(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("unknown host: " + name);
        }
    }

    private static String format(Object value) {
        if (value instanceof InetAddress) {
            return ((InetAddress) value).getHostAddress();
        }
        if (value instanceof InetAddress[]) {
            StringBuilder sb = new StringBuilder();
            for (InetAddress address : (InetAddress[]) value) {
                sb.append(sb.length() == 0 ? "" : ",").append(address.getHostAddress());
            }
            return sb.toString();
        }
        return value.toString();
    }
}

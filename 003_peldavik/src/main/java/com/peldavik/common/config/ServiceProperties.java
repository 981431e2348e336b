package com.peldavik.common.config;

import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The raw settings of a service: name=value pairs read from configuration files (Java properties
 * format). {@link ServiceConfig} gives a typed view of them and writes changes back here.
 */
public class ServiceProperties {

    private final Properties properties = new Properties();

    public ServiceProperties() {
    }

    /** Reads a properties file; FileNotFoundException when it does not exist. */
    public ServiceProperties(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(in);
        }
        // Values are used trimmed: "rpc.port = 7861 " sets 7861.
        for (String name : properties.stringPropertyNames()) {
            properties.setProperty(name, properties.getProperty(name).trim());
        }
    }

    /** Sets every setting that has a default to that default. */
    public void setDefaults() {
        for (PathResolver key : PathResolver.values()) {
            if (key.getDefaultValue() != null) {
                properties.setProperty(key.getPropertyString(), String.valueOf(key.getDefaultValue()));
            }
        }
    }

    /** Copies all settings of other over these ones; null changes nothing. */
    public void merge(ServiceProperties other) {
        if (other != null) {
            properties.putAll(other.properties);
        }
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /** Sets a setting; null removes it. */
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    /** All settings, sorted by name. */
    public Map<String, String> asMap() {
        Map<String, String> map = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    /** The service type a service name ("registry", "metadata", ...) stands for. */
    public static DIRTYPES$ServiceOrDeviceType serviceTypeFor(String serviceName) {
        switch (serviceName.toLowerCase()) {
        case "registry":
            return DIRTYPES$ServiceOrDeviceType.DIRECTORY_SERVICE;
        case "metadata":
            return DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE;
        case "data":
            return DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE;
        case "s3":
            return DIRTYPES$ServiceOrDeviceType.S3_PROXY;
        case "api":
            return DIRTYPES$ServiceOrDeviceType.API_PROXY;
        case "webconsole":
            return DIRTYPES$ServiceOrDeviceType.WEBCONSOLE;
        default:
            return DIRTYPES$ServiceOrDeviceType.CLIENT;
        }
    }
}

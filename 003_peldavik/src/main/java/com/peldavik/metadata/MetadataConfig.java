/*
 * Wraps the service properties with typed getters for metadata settings and a check over the
 * parameters the service needs.
 */
package com.peldavik.metadata;

import com.peldavik.common.config.PathResolver;
import com.peldavik.common.config.ServiceProperties;
import com.peldavik.common.config.ServiceConfig;

/**
 * Provides and checks access to configuration parameters of the metadata service.
 */
public class MetadataConfig extends ServiceConfig {
  /**
   * checkConfig passes these seventeen entries to checkParameters; each of the four getters below
   * reads a key from this list.
   */
  final PathResolver keys[] = {
      PathResolver.DEBUG_LEVEL,
      PathResolver.RPC_PORT,
      PathResolver.HTTP_PORT,
      PathResolver.RPC_ADDRESSES,
      PathResolver.HOSTNAME,
      PathResolver.STORAGE_DEVICE_CHECK_INTERVAL_MS,
      PathResolver.REGISTRY_SERVICE_LIST,
      PathResolver.NOATIME,
      PathResolver.REMOTE_TIME_SYNC,
      PathResolver.CA,
      PathResolver.PKCS12,
      PathResolver.CERT,
      PathResolver.KEY,
      PathResolver.UUID,
      PathResolver.ADMIN_PASSWORD,
      PathResolver.CAPABILITY_TIMEOUT_SECONDS,
      PathResolver.PUBLIC_IP,
  };

  public MetadataConfig(ServiceProperties config) {
    super(config);
  }

  public boolean checkConfig() {
    return checkParameters(keys);
  }

  /**
   * Each getter casts the Object from getValue and unboxes it, so a missing value throws
   * NullPointerException and a value of another type throws ClassCastException.
   */
  public int getStorageDeviceCheckIntervalMs() {
    return (Integer) getValue(PathResolver.STORAGE_DEVICE_CHECK_INTERVAL_MS);
  }

  public boolean isNoatime() {
    return (Boolean) getValue(PathResolver.NOATIME);
  }

  public int getRemoteTimeSyncMode() {
    return (Integer) getValue(PathResolver.REMOTE_TIME_SYNC);
  }

  public int getCapabilityTimeoutSeconds() {
    return (Integer) getValue(PathResolver.CAPABILITY_TIMEOUT_SECONDS);
  }
}

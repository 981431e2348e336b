package com.peldavik.metadata;

import com.peldavik.common.config.ConfigParameter;
import com.peldavik.common.config.ConfigValues;
import com.peldavik.common.config.ServiceConfig;

/**
 * Provides and checks access to configuration parameters of the metadata service.
 */
public class MetadataConfig extends ServiceConfig {
  /**
   * These are the parameters validated by checkConfig. The getters below read only parameters that
   * appear in this list.
   */
  final ConfigParameter keys[] = {
      ConfigParameter.DEBUG_LEVEL,
      ConfigParameter.RPC_PORT,
      ConfigParameter.HTTP_PORT,
      ConfigParameter.RPC_ADDRESSES,
      ConfigParameter.HOSTNAME,
      ConfigParameter.STORAGE_DEVICE_CHECK_INTERVAL_MS,
      ConfigParameter.REGISTRY_SERVICE_LIST,
      ConfigParameter.NOATIME,
      ConfigParameter.REMOTE_TIME_SYNC,
      ConfigParameter.CA,
      ConfigParameter.PKCS12,
      ConfigParameter.CERT,
      ConfigParameter.KEY,
      ConfigParameter.UUID,
      ConfigParameter.ADMIN_PASSWORD,
      ConfigParameter.CAPABILITY_TIMEOUT_SECONDS,
      ConfigParameter.PUBLIC_IP,
  };

  public MetadataConfig(ConfigValues config) {
    super(config);
  }

  public boolean checkConfig() {
    return check(keys);
  }

  public int getStorageDeviceCheckIntervalMs() {
    // Each cast assumes the stored value has the parameter's boxed type. A null value makes the
    // unboxing throw NullPointerException, and a value of another type throws ClassCastException.
    return (Integer) get(ConfigParameter.STORAGE_DEVICE_CHECK_INTERVAL_MS);
  }

  public boolean isNoatime() {
    return (Boolean) get(ConfigParameter.NOATIME);
  }

  public int getRemoteTimeSyncMode() {
    return (Integer) get(ConfigParameter.REMOTE_TIME_SYNC);
  }

  public int getCapabilityTimeoutSeconds() {
    return (Integer) get(ConfigParameter.CAPABILITY_TIMEOUT_SECONDS);
  }
}

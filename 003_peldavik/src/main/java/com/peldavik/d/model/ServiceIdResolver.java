/*
 * Declares lookups of a service's name, lease and timestamp by UUID, an update call, and a helper
 * that turns a service UUID into a prefixed key string.
 */
package com.peldavik.d.model;

/** Resolves service information by service UUID. */
public interface ServiceIdResolver {

  String SERVICE_UUID_PREFIX = "service-uuid=";

  boolean updateService(String serviceUuid, long timestampMs, boolean latestTimestamp);

  String getServiceName(String uuid);

  long getServiceLease(String serviceUuid);

  long getServiceTimestamp(String serviceUuid);

  static String toServiceUuidKey(String serviceUuid) {
    // For example, the UUID "abc" yields the key "service-uuid=abc"; an empty UUID yields only the
    // prefix.
    return SERVICE_UUID_PREFIX + serviceUuid;
  }
}

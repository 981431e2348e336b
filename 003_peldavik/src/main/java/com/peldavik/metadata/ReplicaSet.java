/*
 * Holds a set of replica device ids and a version that counts membership changes. The constructor
 * copies each id from a database replica set and keeps that set's version. addDevice and
 * removeDevice raise the version by one only when the set actually changes. An expectedVersion of
 * -1 skips their checks; any other value must equal the current version, or the call throws
 * CONCURRENT_MODIFICATION.
 */
package com.peldavik.metadata;

import static com.peldavik.proto.RPC$ErrorType.CONCURRENT_MODIFICATION;

import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.replication.DeviceId;

import java.util.Set;

public class ReplicaSet {
  private final Set deviceIds;
  private long version;

  public ReplicaSet(com.peldavik.db.replication.ReplicaSet replicaSet) {
    deviceIds = Sets.newHashSetWithExpectedSize(replicaSet.getDeviceIds().size());
    for (DeviceId deviceId : replicaSet.getDeviceIds()) {
      // Device ids are stored as numbers parsed from their string form.
      deviceIds.add(Long.parseLong(deviceId.toString()));
    }
    version = replicaSet.getVersion();
  }

  public Set getDeviceIds() {
    return deviceIds;
  }

  public long getVersion() {
    return version;
  }

  public void removeDevice(long deviceId, long expectedVersion)
      throws ErrorResponseException {
    // With -1 the call is unconditional, and removing an absent device does nothing and leaves the
    // version as it is.
    if (expectedVersion != -1) {
      if (version != expectedVersion) {
        throw new ErrorResponseException(CONCURRENT_MODIFICATION,
            "Unexpected replica set version on remove %d, got %d but expected %d",
            deviceId, version, expectedVersion);
      }
      if (!deviceIds.contains(deviceId)) {
        throw new ErrorResponseException(CONCURRENT_MODIFICATION,
            "Device %d is not in replica set %s (v;%d)",
            deviceId, deviceIds, version);
      }
    }
    // For example, version 4 with expectedVersion 4 and a present device ends at version 5.
    if (deviceIds.remove(deviceId)) {
      version += 1;
    }
  }

  public void addDevice(long deviceId, long expectedVersion)
      throws ErrorResponseException {
    if (expectedVersion != -1) {
      if (version != expectedVersion) {
        throw new ErrorResponseException(CONCURRENT_MODIFICATION,
            "Unexpected replica set version on add %d, got %d but expected %d",
            deviceId, version, expectedVersion);
      }
      // A checked add of a device already present is a conflict, not a silent no-op.
      if (deviceIds.contains(deviceId)) {
        throw new ErrorResponseException(CONCURRENT_MODIFICATION,
            "Device %d already in replica set %s (v;%d)",
            deviceId, deviceIds, version);
      }
    }
    if (deviceIds.add(deviceId)) {
      version += 1;
    }
  }
}

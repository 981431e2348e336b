/*
 * Read-only view of one replica's log, database, role, sync state, device and version.
 */
package com.peldavik.replication;

import com.peldavik.db.log.LogSequenceNumber;

public interface ReplicaInfo {
  long getLogId();
  String getDatabaseName();
  ReplicaRole getRole();
  boolean isSynced();
  Long getDeviceId();
  LogSequenceNumber getVersion();
}

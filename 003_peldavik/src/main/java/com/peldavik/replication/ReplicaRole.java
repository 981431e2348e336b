/*
 * Roles a replica can hold, as reported by ReplicaInfo.getRole.
 */
package com.peldavik.replication;

public enum ReplicaRole {
  BACKUP,
  BACKUP_SYNCING,
  PRIMARY_RESETTING,
  PRIMARY,
}

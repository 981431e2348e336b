/*
 * Names each replication call with a fixed camelCase string given at construction, which getName
 * returns; the enum declares nothing else.
 */
package com.peldavik.data.ec;

enum ReplicationOp {
  GET_REPLICA_STATE("getReplicaState"),
  GET_BACKUP_RESET_STATE("getBackupResetState"),
  SEND_EC_COMMIT("sendEcCommit"),
  SEND_FILE_LOCK_LIST("sendFileLockList"),
  SEND_FORCE_BACKUP_RESET("sendForceBackupReset"),
  SEND_FREEZE_FILE("sendFreezeFile"),
  SEND_INITIAL_FAST_WRITE("sendInitialFastWrite"),
  SEND_SYNC_FILE("sendSyncFile"),
  SEND_TRUNCATE_AND_WRITE("sendTruncateAndWrite"),
  SEND_TRUNCATE_EXTEND("sendTruncateExtend"),
  SEND_TRUNCATE_LOG("sendTruncateLog"),
  SEND_TRUNCATE_SHRINK("sendTruncateShrink"),
  SEND_UPDATE("sendUpdate"),
  SEND_UPDATE_EC_OBJECT_COMMIT_ID("sendEcObjectCommitId");
  
  /**
   * Differs from the constant's name in form, and for SEND_UPDATE_EC_OBJECT_COMMIT_ID also in
   * wording (sendEcObjectCommitId).
   */
  private final String wireName;

  private ReplicationOp(String wireName) {
    this.wireName = wireName;
  }

  String getName() {
    return this.wireName;
  }
}

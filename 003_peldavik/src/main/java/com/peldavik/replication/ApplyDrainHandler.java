/*
 * Drains a database's replica backlog as a queued task. applyAsync in ReplicaBacklog submits this
 * to the database's SerialExecutor. The executor later calls execute, which applies backlogged
 * entries in order through applyAll. The task runs exclusively, so no other work on that executor
 * overlaps the drain.
 */
package com.peldavik.replication;

import com.peldavik.db.log.ReplicaApplier;
import com.peldavik.db.log.execution.ResponseCallback;
import com.peldavik.db.log.execution.SerialExecutor;
import com.peldavik.db.store.DatabaseInfo;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ApplyDrainHandler extends ResponseCallback<Object> {
  final DatabaseInfo entry;
  final ReplicaApplier applier;
  final ReplicaBacklog backlog;

  ApplyDrainHandler(ReplicaBacklog backlog, SerialExecutor exec, DatabaseInfo db,
      ReplicaApplier applier) {
    super(exec);
    this.backlog = backlog;
    this.entry = db;
    this.applier = applier;
  }

  @Override
  public void execute() {
    backlog.applyAll(entry, applier);
  }

  @Override
  public boolean isExclusive() {
    return true;
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
  }
}

/*
 * Task queued on a database's SerialExecutor that runs one replication RPC. DbReplicationHandler
 * creates it with the request and the target device's skeleton. When the executor runs it, execute
 * dispatches the request to that skeleton using the handler's identity provider. It runs
 * exclusively, so no other work on the executor overlaps it. If the executor reports a failure,
 * the error is sent back to the client.
 */
package com.peldavik.replication;

import com.peldavik.db.log.execution.ResponseCallback;
import com.peldavik.db.log.execution.SerialExecutor;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.service.RequestDispatcher;

class ReplicationReplyHandler extends ResponseCallback {
  final RpcRequest request;
  final DBREPLICATIONServiceSkeleton skeleton;
  final DbReplicationHandler outer;

  ReplicationReplyHandler(DbReplicationHandler outer,
      SerialExecutor executor,
      RpcRequest request,
      DBREPLICATIONServiceSkeleton skeleton) {
    super(executor);
    this.outer = outer;
    this.request = request;
    this.skeleton = skeleton;
  }

  @Override
  public void execute() {
    RequestDispatcher.dispatch(outer.identityProvider, null,
        request, request.getHeader(),
        skeleton);
  }

  @Override
  public boolean isExclusive() {
    return true;
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    request.sendError(errorResponse);
  }
}

/*
 * Receives the outcome of establishing state on the local primary and reports it to the
 * ReplicaWriteGroup. Either way the group is told the local side is done, so it can finish once
 * the backup quorum is also settled.
 */
package com.peldavik.data.replication;

import com.google.protobuf.TextFormat;
import com.peldavik.data.ReplyCallback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.foundation.async.ExecutionContext;

class PrimaryStateCallback extends ReplyCallback<Void> {

    final ReplicaWriteGroup  group;
    final String name;

    PrimaryStateCallback(ReplicaWriteGroup group, final String name) {
        this.group = group;
        this.name = name;
    }

    @Override
    public void onReply(final Void v, ExecutionContext context) {
        group.markLocalDone(context);
    }

    @Override
    public void onError(ErrorResponse e, ExecutionContext context) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(f:%s) Local primary could not establish authoritative state: %s",
                name, TextFormat.shortDebugString(e));
        /*
         * a null source records the failure of the local primary
         */
        group.recordFailure(null, e);
        // This runs after recordFailure, so if it triggers finish, the recorded state already
        // marks the local failure and the group replies with a failure.
        group.markLocalDone(context);
    }
}

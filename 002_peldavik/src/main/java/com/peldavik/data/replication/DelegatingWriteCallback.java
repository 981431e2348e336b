/*
 * Adapts a callback that receives a WriteResult to a plain reply callback. On success only the
 * result's response part is passed on. On error the ErrorResponse goes downstream unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.storage.WriteResult;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.foundation.async.ExecutionContext;

class DelegatingWriteCallback extends ReplyCallback<WriteResult> {
    final ReplicaSetUtil replicator;
    final ReplyCallback    downstream;

    DelegatingWriteCallback(ReplicaSetUtil replicator, ReplyCallback downstream) {
        this.replicator = replicator;
        this.downstream = downstream;
    }

    @Override
    public void onReply(WriteResult resp, ExecutionContext context) {
        // Only resp.response reaches downstream, and the rest of the WriteResult is dropped here.
        downstream.reply(resp.response, context);
    }

    @Override
    public void onError(ErrorResponse error, ExecutionContext context) {
        downstream.replyError(error, context);
    }
}

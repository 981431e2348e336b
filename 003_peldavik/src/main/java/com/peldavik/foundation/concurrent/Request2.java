package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * An operation for an {@link OperationExecutor}. Operations with the same shard key run one after
 * the other: the first owns its {@link ShardBacklog}, the others wait in it.
 */
abstract class Request2 extends ExecutionContext implements Runnable {

    /** The backlog this request owns or waits in; null before it is submitted. */
    ShardBacklog shard;

    /** Operations with equal keys are executed sequentially. */
    abstract Object shardKey();

    /** Reports the error as the operation's result. */
    abstract void fail(RPC$RPCHeader$ErrorResponse error);

    /** The RPC to answer when the operation stalls, or null. */
    RpcResponseSink getResponseSink() {
        return null;
    }

    /** Detaches the request from its shard, e.g. when the executor did not take it. */
    void resetShardState() {
        shard = null;
    }
}

package com.peldavik.data.replication2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A client write that reaches a role other than the primary (here a failed replica) is refused with
 * INVALID_STATE_ERROR, and the write's data stays the client request's, which frees it when answered.
 */
class RefusedWriteTest {
    @Test
    void refusedWriteLeavesTheRequestItsData() {
        RPC$RPCHeader$ErrorResponse[] answer = new RPC$RPCHeader$ErrorResponse[1];
        ExecutionHandler<Object> execution = new ExecutionHandler<Object>() {
            @Override
            public void deliver(Object response, OperationContext ctx) {
            }

            @Override
            public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
                answer[0] = error;
            }

            @Override
            public void onFailure(QuorumError errors, OperationContext ctx) {
            }
        };
        ReusableBuffer requestData = BufferPool.allocate(4096);
        new FailedReplicaHandler(RpcChecks.getErrorResponse(com.peldavik.proto.RPC$ErrorType.IO_ERROR, "failed"))
                .write(null, 0, false, false, false, false, Collections.emptyList(), requestData, null, null, null,
                        execution, OperationContext.create());
        assertEquals(ReplicaConnection.INVALID_STATE_ERROR, answer[0]);
        BufferPool.free(requestData);   // the request's answer frees it once: the refusal left it alone
    }
}

/*
 * Checks how a failed one-replica quorum write reaches a ResultHandler wrapped in a
 * ForwardingCallback. The only replica's answer is failed with IO_ERROR, and the test expects the
 * handler's failure path to receive STORAGE_ERROR.
 */
package com.peldavik.data.replica;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.replication2.QuorumOperation;
import com.peldavik.data.replication2.ReplicatedFileBuilder;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;
import org.junit.jupiter.api.Test;

class ForwardingCallbackTest {
    /**
     * Set by whichever handler method runs: the string "success" on success, the error type on
     * failure. The assertion can therefore tell the two paths apart.
     */
    Object outcome;

    @Test
    void aFailedQuorumReachesTheErrorPath() {
        ResultHandler handler = new ResultHandler<Object, Object>() {
            @Override
            public void onSuccess(Object result) {
                outcome = "success";
            }

            @Override
            public void onFailure(Object error) {
                // The cast assumes that failures arrive as RPC error responses.
                outcome = ((RPC$RPCHeader$ErrorResponse) error).getErrorType();
            }
        };
        // One replica and one required ack, so a single failed answer leaves no way to reach the
        // quorum.
        QuorumOperation op = new ReplicatedFileBuilder().setFileId("v:1").setReplicaCount(1).setAcksNeeded(1)
                .setResponseHandler(new ForwardingCallback(null, handler))
                .setResultMapper(QuorumOperation.defaultResultMapper()).build();
        op.getCallback(new ConfigHelper(2, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE))
                .fail(RpcChecks.getErrorResponse(RPC$ErrorType.IO_ERROR, "connection refused"));
        // The replica's IO_ERROR is not passed through unchanged: the failed quorum reaches the
        // handler as STORAGE_ERROR.
        assertEquals(RPC$ErrorType.STORAGE_ERROR, outcome);
    }
}

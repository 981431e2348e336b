package com.peldavik.maintenance;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

/**
 * Turns the answer of a consistency check into a result: true if the segment is consistent, false
 * if the devices reported a mismatch. Any other error fails the result.
 */
class ConsistencyResponseCallback implements RpcListener {
    final RemoteEcRequestDispatcher owner;
    final ResultHandler result;

    ConsistencyResponseCallback(RemoteEcRequestDispatcher owner, ResultHandler result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onResponse(RpcControl control) {
        try {
            control.getResponse();
            result.succeed(Boolean.TRUE);
        } catch (Exception e) {
            if (e instanceof PBRPCException && isMismatch(((PBRPCException) e).getErrorType())) {
                result.succeed(Boolean.FALSE);
            } else {
                result.fail(RpcChecks.toErrorResponse(e));
            }
        }
    }

    private static boolean isMismatch(RPC$ErrorType type) {
        return type == RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH || type == RPC$ErrorType.OBJECT_VERSION_MISMATCH
                || type == RPC$ErrorType.BLOCK_VERSION_MISMATCH || type == RPC$ErrorType.INCONSISTENT_FILESIZE;
    }
}

package com.peldavik.data.replication2.objectloader;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * The error of an object load that none of the file's other replicas could serve: the replicas
 * that should hold the object are not reachable or do not have it.
 */
public final class ObjectLoadErrors {
    private ObjectLoadErrors() {
    }

    /** The load failed at every replica; the last replica's error is kept in the message. */
    public static RPC$RPCHeader$ErrorResponse quorumFailure(RPC$RPCHeader$ErrorResponse lastError) {
        return RpcChecks.getErrorResponse(RPC$ErrorType.ENTITY_UNREADABLE,
                "object could not be loaded from any replica: %s", lastError.getErrorMessage());
    }

    public static boolean isQuorumFailure(RPC$RPCHeader$ErrorResponse error) {
        return error.getErrorType() == RPC$ErrorType.ENTITY_UNREADABLE;
    }
}

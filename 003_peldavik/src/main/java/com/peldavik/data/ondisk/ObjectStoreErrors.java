package com.peldavik.data.ondisk;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/** Errors of the object store reported to callers. */
public final class ObjectStoreErrors {
    /** A freeze can not be carried out while operations on the file are pending. */
    public static final RPC$RPCHeader$ErrorResponse FREEZE_BLOCKED = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Freezing the file is blocked by pending operations.");

    private ObjectStoreErrors() {
    }
}

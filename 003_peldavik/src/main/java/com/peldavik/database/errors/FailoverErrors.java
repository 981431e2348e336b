package com.peldavik.database.errors;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Recognizes errors that mean a database may be moving to another replica. */
public final class FailoverErrors {
    private FailoverErrors() {
    }

    public static boolean isPossibleFailover(RPC$RPCHeader$ErrorResponse error) {
        return ReadTransaction.isFailoverError(error);
    }
}

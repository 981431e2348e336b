package com.peldavik.log.batch;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Told once a batch is done, both locally written and replicated (or failed). */
public interface Entry {
    /**
     * @param local      true if the local write finished last
     * @param writeError the error of the local write, or null
     * @param replError  the error of the replication, or null
     */
    void onComplete(LogBatch batch, boolean local, RPC$RPCHeader$ErrorResponse writeError,
            RPC$RPCHeader$ErrorResponse replError);
}

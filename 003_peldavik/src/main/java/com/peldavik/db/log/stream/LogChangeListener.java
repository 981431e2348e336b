package com.peldavik.db.log.stream;

import com.peldavik.db.log.batch.LogChangeBatch;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Told about the entries committed to a database, in commit order. */
public interface LogChangeListener {
    void onChanges(LogChangeBatch batch);

    /** The database could not pass on changes; listeners must catch up from the log. */
    void onError(String databaseName, RPC$RPCHeader$ErrorResponse error);

    /** A name for the listener in logs and status pages. */
    String getIdentifier();
}

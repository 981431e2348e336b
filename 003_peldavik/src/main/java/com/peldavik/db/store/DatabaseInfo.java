package com.peldavik.db.store;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.execution.SerialExecutor;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.database.DatabaseStatus;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** The replication state of one database of a device. */
public interface DatabaseInfo {
    /** The error a database answers with while it cannot take requests (e.g. while opening). */
    RPC$RPCHeader$ErrorResponse BUSY = new ErrorResponseException(RPC$ErrorType.RETRY,
            "database is busy").getErrorResponse();

    String getName();

    DatabaseStatus getStatus();

    /** Runs the database's tasks one at a time. */
    SerialExecutor getExecutor() throws ErrorResponseException;

    /** LSN of the last entry of the log. */
    LogSequenceNumber getLastLsn() throws ErrorResponseException;

    /** LSN of the last entry applied to the content. */
    LogSequenceNumber getLastAppliedLsn() throws ErrorResponseException;

    /** LSN up to which the replica is to catch up (its primary's last LSN). */
    LogSequenceNumber getTargetLsn() throws ErrorResponseException;

    /** Whether a replica streams this database's changes (async replication). */
    void setSubscribed(boolean subscribed);

    /** Sets the id of the device that holds this copy of the database. */
    void setDeviceId(long deviceId);
}

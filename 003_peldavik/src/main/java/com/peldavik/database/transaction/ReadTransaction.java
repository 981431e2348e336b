package com.peldavik.database.transaction;

import com.google.common.primitives.UnsignedBytes;
import com.google.protobuf.Message;
import com.peldavik.db.core.DbRecordEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.transaction.TransactionMode;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.replication.database.Volume;
import com.peldavik.storage.database.DatabaseTransaction;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.store.table.DirectoryTreeIterator;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A transaction on a replicated database. Reads see the database's latest content with the
 * transaction's own writes on top; writes are collected and written as one log entry by
 * {@link #commit()}, which aborts with a {@link TransactionAbortException} if another transaction
 * changed one of the written keys after this one began. Closing without commit drops the writes.
 *
 * <p>The static predicates classify the errors of database operations.
 */
public class ReadTransaction implements ErrorClassifier, WriteTransaction, DatabaseTransaction, AutoCloseable {
    private static final Set<RPC$ErrorType> FAILOVER = EnumSet.of(RPC$ErrorType.REDIRECT,
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, RPC$ErrorType.REPLICA_SET_OUTDATED,
            RPC$ErrorType.MAJORITY_INACCESSIBLE, RPC$ErrorType.EPOCH_CHANGE_FAILED, RPC$ErrorType.UNKNOWN_RPC_TARGET);
    private static final Set<RPC$ErrorType> TRANSIENT = EnumSet.of(RPC$ErrorType.RETRY, RPC$ErrorType.TIMEOUT,
            RPC$ErrorType.NETWORK_ERROR, RPC$ErrorType.QUEUE_FULL, RPC$ErrorType.DEVICE_NOT_AVAILABLE,
            RPC$ErrorType.CONCURRENT_MODIFICATION);
    private static final Set<RPC$ErrorType> FATAL = EnumSet.of(RPC$ErrorType.INTERNAL_SERVER_ERROR,
            RPC$ErrorType.IO_ERROR, RPC$ErrorType.STORAGE_ERROR, RPC$ErrorType.DEVICE_IO_ERROR,
            RPC$ErrorType.ENTITY_UNREADABLE);

    private final Volume database;
    private final TransactionMode mode;
    private final ResultHandler handler;
    private final long startCommitNo;
    private final List<DbRecordEntry> records = new ArrayList<>();
    private final Map<Integer, TreeMap<byte[], DbRecordEntry>> written = new HashMap<>();
    private LogSequenceNumber version;
    private boolean checkpointRequested;
    private boolean closed;

    public ReadTransaction(Volume database, TransactionMode mode, ResultHandler handler) {
        this.database = database;
        this.mode = mode;
        this.handler = handler;
        this.startCommitNo = database.getCommitNo();
    }

    // ---------------------------------------------------------------- reads

    /** The value of the key as this transaction sees it, or null. The LSN is not used. */
    public byte[] readValue(int indexId, LogSequenceNumber lsn, byte[] key) {
        TreeMap<byte[], DbRecordEntry> own = written.get(indexId);
        DbRecordEntry mine = own == null ? null : own.get(key);
        if (mine != null) {
            return mine.getValue();
        }
        return database.getValue(indexId, lsn, key);
    }

    /** The value parsed as the default instance's type, or null. */
    public <M extends Message> M readMessage(int indexId, LogSequenceNumber lsn, byte[] key, M defaultInstance) {
        return Volume.parse(readValue(indexId, lsn, key), defaultInstance);
    }

    @Override
    public Message get(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance) {
        return readMessage(indexId, lsn, key, defaultInstance);
    }

    @Override
    @SneakyThrows
    public Message getRequired(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance) {
        Message result = get(indexId, lsn, key, defaultInstance);
        if (result == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "no %s in index %d of %s",
                    defaultInstance.getDescriptorForType().getName(), indexId, database.getName());
        }
        return result;
    }

    /** The committed rows of the index whose keys start with prefix. */
    @Override
    public DirectoryTreeIterator iterate(int indexId, byte[] prefix, Message defaultInstance) {
        return database.iterate(indexId, null, prefix, null, true, defaultInstance, null);
    }

    // ---------------------------------------------------------------- writes

    /** Writes the value (null deletes the key) when the transaction commits. */
    @Override
    public void put(int indexId, byte[] key, byte[] value) {
        addRecord(new DbRecordEntry(indexId, key, value));
    }

    @Override
    public void putValue(int indexId, byte[] key, byte[] value) {
        put(indexId, key, value);
    }

    @Override
    public void putMessage(int indexId, byte[] key, byte[] value, Message message) {
        put(indexId, key, value);
    }

    @Override
    public void putWithAnnotations(int indexId, byte[] key, byte[] value, Message message, Collection annotations) {
        addRecord(new DbRecordEntry(indexId, key, value, annotations));
    }

    public void addRecord(DbRecordEntry record) {
        checkOpen();
        records.add(record);
        written.computeIfAbsent(record.getIndexId(), id -> new TreeMap<>(UnsignedBytes.lexicographicalComparator()))
                .put(record.getKey(), record);
    }

    /** Records the LSN of the source database entry this transaction replays (async replication). */
    public void setVersion(LogSequenceNumber version) {
        this.version = version;
    }

    /** Makes the commit return only after a checkpoint of the database at the commit's LSN. */
    public void requestCheckpoint() {
        checkpointRequested = true;
    }

    // ---------------------------------------------------------------- end

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("transaction is closed");
        }
    }

    /** Fails if the transaction cannot commit: it is closed or the database cannot take writes. */
    public void validate() throws ErrorResponseException {
        if (closed) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_STATE, "transaction is closed");
        }
        if (mode == TransactionMode.ISOLATED_RW_PRIMARY) {
            database.ensurePrimary();
        }
    }

    /**
     * Writes the collected records as one log entry and closes the transaction. The handler gets
     * the LSN of the entry, or the error, which is also thrown.
     */
    @SneakyThrows
    public void commit() {
        try {
            validate();
            closed = true;
            LogSequenceNumber lsn = records.isEmpty() && !checkpointRequested ? database.getLastLsn()
                    : database.commit(records, startCommitNo, version, checkpointRequested);
            if (handler != null) {
                handler.succeed(lsn);
            }
        } catch (ErrorResponseException e) {
            if (handler != null) {
                handler.fail(e.getErrorResponse());
            }
            throw e;
        } catch (TransactionAbortException e) {
            if (handler != null) {
                handler.fail(e.getErrorResponse());
            }
            throw e;
        }
    }

    /** Drops the writes of an uncommitted transaction. */
    @Override
    public void close() {
        closed = true;
    }

    // ---------------------------------------------------------------- error predicates

    /** The transaction lost against a concurrent one or the database changed its primary. */
    public static boolean isAborted(ErrorResponseException e) {
        return e.getErrorType() == RPC$ErrorType.CONCURRENT_MODIFICATION || e.getErrorType() == RPC$ErrorType.CANCELLED
                || FAILOVER.contains(e.getErrorType());
    }

    /** The database moved to another replica (or is moving). */
    public static boolean isFailoverError(RPC$RPCHeader$ErrorResponse error) {
        return FAILOVER.contains(error.getErrorType());
    }

    /** The service is going down. */
    public static boolean isShutdownError(ErrorResponseException e) {
        return e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY || e.getErrorType() == RPC$ErrorType.CANCELLED;
    }

    /** Retrying later may succeed. */
    public static boolean isTransient(ErrorResponseException e) {
        return TRANSIENT.contains(e.getErrorType()) || FAILOVER.contains(e.getErrorType());
    }
    /** Errors that happen in normal operation: transient errors, aborts and shutdown. */
    public static boolean isExpected(ErrorResponseException e) {
        return isTransient(e) || isAborted(e) || isShutdownError(e);
    }

    /** The database is damaged or unreadable. */
    public static boolean isFatal(ErrorResponseException e) {
        return FATAL.contains(e.getErrorType());
    }

    /** Errors a background job may skip: transient errors and failovers. */
    public static boolean isIgnorableError(RPC$RPCHeader$ErrorResponse error) {
        return TRANSIENT.contains(error.getErrorType()) || FAILOVER.contains(error.getErrorType());
    }

    /** Errors that retrying will not cure. */
    public static boolean shouldAbandon(RPC$RPCHeader$ErrorResponse error) {
        return !isIgnorableError(error) && error.getErrorType() != RPC$ErrorType.CANCELLED;
    }
}

/*
 * Storage service requests are routed here. The constructor builds one handler per operation over
 * the same device map. execute picks the first operation field found on the request and passes it
 * on with its data buffer, the call, and a shared or exclusive operation context. deleteFile goes
 * to the delete handler under an exclusive context. forStorageTarget works on the serialized body
 * before any handler runs: it names the operation, chooses the device's read or write target and
 * sets the file id string.
 */
package com.peldavik.data;

import com.google.common.base.Preconditions;
import com.peldavik.data.ondisk.StorageTarget;
import com.peldavik.data.replication.CheckLockHandler;
import com.peldavik.data.replication.CommitEcStateHandler;
import com.peldavik.data.replication.DeleteHandler;
import com.peldavik.data.replication.InconsistentReadOperation;
import com.peldavik.data.replication.NotifyCloseOperation;
import com.peldavik.data.replication.ReadOperation;
import com.peldavik.data.replication.ResetOperation;
import com.peldavik.data.replication.SetLockHandler;
import com.peldavik.data.replication.SyncHandler;
import com.peldavik.data.replication.TruncateHandler;
import com.peldavik.data.replication.UnlockHandler;
import com.peldavik.data.replication.WriteHandler;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ProcedureHandler;
import com.peldavik.foundation.concurrent.ResponseBuilder;
import com.peldavik.proto.MessageParser;
import com.peldavik.proto.MessageParser$ByteStringValue;
import com.peldavik.proto.MessageParser$HasTag;
import com.peldavik.proto.MessageParser$LongValue;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICEServiceSkeleton;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

import lombok.SneakyThrows;

/**
 * The storage service of the clients (STORAGESERVICE): hands each request to the handler of the
 * operation it carries. All handlers resolve devices from the one device map of the service.
 */
public class ObjectSyncHandler extends STORAGESERVICEServiceSkeleton {

    private final WriteHandler writeHandler;
    private final ReadOperation readOperation;
    private final TruncateHandler truncateHandler;
    private final InconsistentReadOperation inconsistentReadOperation;
    private final SetLockHandler setLockHandler;
    private final UnlockHandler unlockHandler;
    private final CheckLockHandler checkLockHandler;
    private final CommitEcStateHandler commitEcStateHandler;
    private final SyncHandler syncHandler;
    private final NotifyCloseOperation notifyCloseOperation;
    private final ResetOperation resetOperation;
    private final DeleteHandler deleteHandler;

    public ObjectSyncHandler(final Map devices) {
        // A null map fails here with NullPointerException, before any handler is built with it.
        Preconditions.checkNotNull(devices);
        this.writeHandler = new WriteHandler(devices);
        this.readOperation = new ReadOperation(devices);
        this.truncateHandler = new TruncateHandler(devices);
        this.inconsistentReadOperation = new InconsistentReadOperation(devices);
        this.setLockHandler = new SetLockHandler(devices);
        this.unlockHandler = new UnlockHandler(devices);
        this.checkLockHandler = new CheckLockHandler(devices);
        this.commitEcStateHandler = new CommitEcStateHandler(devices);
        this.syncHandler = new SyncHandler(devices);
        this.notifyCloseOperation = new NotifyCloseOperation(devices);
        this.resetOperation = new ResetOperation(devices);
        this.deleteHandler = new DeleteHandler(devices);
    }

    /**
     * Operations that change the length of a file or its locks run under an exclusive context,
     * the others under a shared one.
     */
    @Override
    public void execute(STORAGESERVICE$StorageServiceRequest req, ReusableBuffer data, RpcCall call)
            throws ErrorResponseException {
        // A request carrying several operation messages is routed by the first match in this
        // chain, so the order of checks decides which handler runs.
        if (req.hasWriteRequest()) {
            // Only a write with a piggybacked truncate becomes exclusive. A plain write runs
            // shared, even one that grows the file.
            writeHandler.handle(req, data, call, req.getWriteRequest().hasPiggyBackedTruncate()
                    ? OperationContext.exclusive() : OperationContext.shared());
        } else if (req.hasReadRequest()) {
            readOperation.handle(req, data, call, OperationContext.shared());
        } else if (req.hasTruncateRequest()) {
            truncateHandler.handle(req, data, call, OperationContext.exclusive());
        } else if (req.hasInconsistentReadRequest()) {
            inconsistentReadOperation.handle(req, data, call, OperationContext.shared());
        } else if (req.hasCommitEcStateRequest()) {
            commitEcStateHandler.handle(req, data, call, OperationContext.exclusive());
        } else if (req.hasSyncFileRequest()) {
            syncHandler.handle(req, data, call, OperationContext.shared());
        } else if (req.hasNotifyCloseRequest()) {
            notifyCloseOperation.handle(req, data, call, OperationContext.shared());
        } else if (req.hasResetFileRequest()) {
            resetOperation.handle(req, data, call, OperationContext.exclusive());
        } else if (req.hasCheckLockRequest()) {
            // Checking a lock only reads the lock list, so it runs shared, while setting and
            // releasing locks below run exclusive.
            checkLockHandler.handle(req, data, call, OperationContext.shared());
        } else if (req.hasSetLockRequest()) {
            setLockHandler.handle(req, data, call, OperationContext.exclusive());
        } else if (req.hasUnlockRequest()) {
            unlockHandler.handle(req, data, call, OperationContext.exclusive());
        } else {
            // A request with none of the operation messages set is answered with
            // INVALID_ARGUMENTS, and the request text goes into the message.
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Storage service request without operation: %s", req);
        }
    }

    @Override
    public void deleteFile(STORAGESERVICE$StorageServiceRequest req, RpcCall call) {
        // Delete requests carry no data payload, so the handler gets a null buffer.
        deleteHandler.handle(req, null, call, OperationContext.exclusive());
    }

    /**
     * Reads the target device and the file of a request before it is scheduled, so the request
     * runs on the executor of its device, ordered per file.
     */
    static ProcedureHandler forStorageTarget(StorageTarget store) {
        // Besides the captured store, the handler keeps no state between calls. Each dispatch
        // builds its own parser over the body it gets.
        return new ProcedureHandler() {
            @Override
            @SneakyThrows
            public void dispatch(int proc, java.nio.ByteBuffer body, long xid, ResponseBuilder respBuilder) {
                // The queries are registered first and read only after parse(). They cover the
                // file id bytes, the device id and whether a read, write or truncate message is
                // present.
                MessageParser parser = MessageParser.createForSerializedProtoMessage(body);
                MessageParser$ByteStringValue fileId = parser.addByteStringQuery(1);
                MessageParser$LongValue deviceId = parser.addLongQuery(2);
                MessageParser$HasTag read = parser.addHasMessageQuery(10);
                MessageParser$HasTag write = parser.addHasMessageQuery(11);
                MessageParser$HasTag truncate = parser.addHasMessageQuery(12);
                parser.parse();
                // Procedure 2 is named deleteFile whatever the body holds. Otherwise write wins
                // over read, and read over truncate. For example, a body with both read and
                // truncate messages is named read, and one with none is named execute.
                String name = proc == 2 ? "deleteFile" : write.hasResult() ? "write"
                        : read.hasResult() ? "read" : truncate.hasResult() ? "truncate" : "execute";
                respBuilder.setOperationName(name);
                respBuilder.setDefaultStatus();
                StorageTarget target = store.forDevice(deviceId.getLongValue());
                // Only a request with a read message takes the read target. Every other request,
                // deletes included, takes the write target built from the call's xid.
                respBuilder.setResult(read.hasResult() ? target.forRead(0) : target.forWrite(xid));
                // An empty file id gives null rather than an empty string. Any other id is decoded
                // as UTF-8.
                respBuilder.setResultString(fileId.getByteStringValue().isEmpty() ? null
                        : fileId.getByteStringValue().toStringUtf8());
            }
        };
    }
}

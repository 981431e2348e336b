/*
 * Declares the operations a device offers on its stored files, plus three shared error responses
 * built through RpcChecks. Most operations take a CapabilityRequest, a ResponseHandler and an
 * OperationContext and return nothing, so their outcome arrives only through the handler. The
 * queued task classes of this package forward the same arguments to StorageStage methods of
 * matching shape. deleteClosedFile and getFileMetadata name the file by id and persistent format
 * instead of a capability. The last five operations take a file id, and all but truncateFile an
 * ObjectRange, and pass no handler.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.util.List;

/**
 * The storage operations of one device on the files it stores. Results and errors go to the
 * given handlers; an operation runs in place on the device's stage thread and is queued there
 * otherwise.
 */
public interface StorageService {
    /** The device is overloaded and sheds writes. */
    RPC$RPCHeader$ErrorResponse overloadedError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Device is overloaded, retry later.");
    /** The request carries a primary epoch older than the file's. */
    RPC$RPCHeader$ErrorResponse staleEpochError = RpcChecks.getErrorResponse(
            RPC$ErrorType.REPLICA_SET_OUTDATED, "Request from an outdated primary epoch.");
    /** Error of a local storage operation (as opposed to an error of a remote replica). */
    RPC$RPCHeader$ErrorResponse localError = RpcChecks.getErrorResponse(
            RPC$ErrorType.IO_ERROR, "Local storage operation failed.");

    /**
     * Takes both a long truncateEpoch and an int epoch; the int epoch has the same type as in
     * read, getEcState and the truncate operations.
     */
    void write(CapabilityRequest capability, BlockWriteData blockData,
                      long expectedVersion, boolean durable, boolean verify, boolean last, boolean releaseAfter,
                      boolean skipVerification, long truncateEpoch, ReusableBuffer buffer, EcOptions ecOptions,
                      GlobalTypes$OSDWriteResponse response, int epoch, ResponseHandler responseHandler,
                      OperationContext ctx);

    /**
     * TruncateAndWriteTask forwards exactly these arguments, with the task's context, to
     * StorageStage.truncateAndWrite. truncateLog is a raw List that is passed through unchanged.
     */
    void truncateAndWrite(CapabilityRequest capability, long expectedVersion,
            boolean durable, long newEofSize, long oldEofSize, List truncateLog,
            BlockWriteData blockData, ReusableBuffer buf, EcOptions ecOptions,
            boolean last, int epoch, ResponseHandler responseHandler,
            OperationContext ctx);

    /**
     * Unlike write, it takes no expected version, truncate epoch, primary epoch or
     * OSDWriteResponse.
     */
    void initialFastWrite(CapabilityRequest capability, BlockWriteData blockData,
            boolean durable, boolean verify, boolean last, ReusableBuffer buffer,
            EcOptions ecOptions, ResponseHandler responseHandler, OperationContext ctx);

    /**
     * ReadTask queues this call and forwards it to StorageStage.readExecute. It adds a fixed false
     * between verifyCrc and useCache and passes a callback built from the handler instead of the
     * handler.
     */
    void read(CapabilityRequest capability, long objectNumber, long maxOutBufferSize,
            int lockId, boolean verifyCrc, boolean useCache, STORAGESERVICE$ReadEcOptions ecOptions,
            GlobalTypes$OSDWriteResponse osdResponse, int epoch, ResponseHandler responseHandler,
            OperationContext ctx);

    /**
     * Unlike read, it takes a checkAccessMode flag and an access mode, and no EC options or epoch.
     */
    void inconsistentRead(CapabilityRequest capability, long objectNumber, long maxOutBufferSize,
            int lockId, boolean verifyCrc, boolean checkAccessMode, boolean useCache,
            GlobalTypes$OSDWriteResponse osdResponse, FILEDATAMODEL$FileAccessCapability$Mode accessMode,
            ResponseHandler responseHandler, OperationContext ctx);

    void getEcState(CapabilityRequest capability, boolean full, int epoch,
            ResponseHandler responseHandler, OperationContext ctx);

    void commitEcState(CapabilityRequest capability, long newCommitId, boolean full,
            boolean lockWhileCommitting, int epoch, ResponseHandler responseHandler,
            OperationContext ctx);

    void localUpdateEcObjectCommitId(CapabilityRequest capability, long objectNumber,
            long expectedCurrentCommitId, long expectedCurrentBlockOffset, long newCommitId,
            int epoch, ResponseHandler responseHandler, OperationContext ctx);

    /**
     * SyncFileTask queues this call with the same capability and handler.
     */
    void syncFile(CapabilityRequest capability, ResponseHandler responseHandler,
            OperationContext ctx);

    /**
     * NotifyCloseFileTask queues this call with the same capability and handler.
     */
    void notifyCloseFile(CapabilityRequest capability, ResponseHandler responseHandler,
            OperationContext ctx);

    /**
     * closeFile and deleteOpenFile are the only operations here that return a TaskFuture; the
     * other handler-based operations return nothing.
     */
    TaskFuture closeFile(CapabilityRequest capability, ResponseHandler responseHandler,
            OperationContext ctx);

    TaskFuture deleteOpenFile(CapabilityRequest capability,
            ResponseHandler responseHandler, OperationContext ctx);

    /**
     * Takes a file id and persistent format instead of a capability, as getFileMetadata does.
     */
    void deleteClosedFile(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat,
            ResponseHandler responseHandler, OperationContext ctx);

    /**
     * Reports through a ResultHandler and takes no OperationContext, as updateEcObject does.
     */
    void handleEpochRequest(EpochRequest request, int epoch, ResultHandler handler);

    /**
     * SetPrimaryEpochTask queues this call with the same capability and epoch.
     */
    void setPrimaryEpoch(CapabilityRequest capability, int epoch,
            ResponseHandler responseHandler, OperationContext ctx);

    /**
     * TruncateAndSaveLogTask queues this call with the same arguments.
     */
    void truncateAndSaveLog(CapabilityRequest capability,
            STORAGESERVICEREPLICATION$TruncateRecord truncation, List truncateLog, EcOptions ecOptions,
            int epoch, ResponseHandler responseHandler, OperationContext ctx);

    /**
     * TruncateExtendTask queues this call with the same arguments.
     */
    void truncateExtend(CapabilityRequest capability, long objectNumber, long oldEofSize,
            long stripeWidth, long newFileSize, EcOptions ecOptions, int epoch,
            ResponseHandler responseHandler, OperationContext ctx);

    void getFileSize(CapabilityRequest capability, int epoch,
            ResponseHandler responseHandler, OperationContext ctx);

    void getFileMetadata(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat,
            ResponseHandler responseHandler, OperationContext ctx);

    void updateEcObject(CapabilityRequest capability, long objectNumber, long oldEofSize,
            long expectedCommitId, EcOptions ecOptions, ResultHandler handler);

    /**
     * From here on the operations name the file by id and take no handler or context.
     */
    void writeEcShard(String fileId, ObjectRange objectRange, long startBlock, int shardIndex, long shardSize);

    /**
     * truncateFile and finishFile are the only operations of the interface that declare
     * IOException.
     */
    void truncateFile(String fileId, long size) throws IOException;

    void updateEcRecord(String fileId, ObjectRange objectRange, long offset, int ecRecordSize);

    void finishFile(String fileId, ObjectRange objectRange) throws IOException;

    void setFileSize(String fileId, ObjectRange objectRange, long sizeInBytes);
}

/*
 * Handles client writes. validateRequest checks the shape of the request, and execute checks the
 * data and the file format, sets the no-extend flag, and passes the write with its options and
 * data buffer to the device. WriteCompletion later clears that flag and sends the file-size update
 * or the error. The capability request taken from the file handle is the state the two share, so
 * the flag must be set before the device call; only the completion resets it.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$WriteRequest;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Map;
import java.util.Set;

/**
 * WRITE operation submitted by clients.
 *
 * @see WriteCompletion
 */
public class WriteHandler extends StorageServiceOperation {

    private static final LatencyMetric writeLatency = new LatencyMetric("/osd/write/latency",
            "total latency of write operations", LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Records the byte count of each write that carries data; block deallocations are not
     * recorded.
     */
    private static final Histogram writeSize = new Histogram("/osd/write/size",
            "sizes (bytes) of write operations", Histogram.DEFAULT_BUCKETS, Metrics$MetricDescription$Unit.BYTES);

    public WriteHandler(Map<String, String> data) {
        super(data, true, DeleteHandler.labels("op=write"));
    }

    @Override
    protected boolean validateRequest(
            STORAGESERVICE$StorageServiceRequest request) {
        // If EC options are present they must carry an object commit id. The obsolete commit flag
        // must be unset, and set-lock or unlock parts are not allowed.
        return request.hasAccessCapability()
                && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.hasStorageFileId()
                && request.hasWriteRequest()
                && (!request.getWriteRequest().hasWriteEcOptions()
                || request.getWriteRequest().getWriteEcOptions().hasObjectCommitId())
                && !request.hasSetLockRequest() && !request.hasUnlockRequest()
                && !request.getWriteRequest().getWriteEcOptions().getOBSOLETECommit()
                ;
    }

    @Override
    protected Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request) {
        // As with truncate, repair overwrites may use any capability mode, while other writes need
        // a write mode.
        return request.getWriteRequest().getWriteEcOptions().getRepairOverwrite() ? ALL_ACCESS_MODES : WRITE_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.WRITE;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        return writeLatency.start();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request,
                           ReusableBuffer buffer, RpcCall rpcRequest, FileHandle file, StorageDevice device, LatencyTimer timer, OperationContext opContext) {
        STORAGESERVICE$WriteRequest writeRequest = request.getWriteRequest();
        // This holds only because validateRequest has already rejected requests that set the
        // obsolete commit flag.
        assert !writeRequest.getWriteEcOptions().getOBSOLETECommit();
        // A deallocation may come without data, so the buffer check and the size record apply only
        // to normal writes. For example, a normal write with a null or empty buffer gets an error,
        // while a deallocation with a null buffer goes ahead.
        if (!writeRequest.getDeallocateBlocks()) {
            if (buffer == null || buffer.remaining() == 0) {
                sendError(rpcRequest, RpcChecks.error("Write with empty/no data not allowed"), file, timer);
                return;
            }
            writeSize.record(buffer.remaining());
        }

        CapabilityRequest fileInfo = file.getCapabilityRequest();
        // Piggy-backed truncates are accepted only on the V3_METADATA_HEADER_4K_BLOCK_LENGTH
        // format, and any other format gets an error before the device is called.
        if (writeRequest.hasPiggyBackedTruncate() && fileInfo.getFileMetadata().getPersistentFormat() != FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH) {
            sendError(rpcRequest, RpcChecks.error("Piggy-backed truncate not supported for persistent format " + fileInfo.getFileMetadata().getPersistentFormat()), file, timer);
            return;
        }
        // The check comes first so the arguments are not boxed when debug logging is off.
        if (Logging.isDebug())
            Logging.logMessage(
                    Logging.LEVEL_DEBUG,
                    this,
                    "write (f:%s o:%d)",
                    fileInfo.getFileId(),
                    writeRequest.getObjectNumber()
            );

        // The flag is true only for a READ_WRITE_NO_EXTEND capability on a non-repair write; a
        // repair overwrite under that mode still leaves it false.
        fileInfo.setNoExtend(request.getAccessCapability().getAccessMode() == FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE_NO_EXTEND && !writeRequest.getWriteEcOptions().getRepairOverwrite());

        // Absent optional fields are passed as null rather than as their proto defaults. For
        // example, a request with no expected file size gives null, not 0.
        device.getSyncOperations().write(fileInfo,
                writeRequest.getObjectNumber(),
                writeRequest.getSync(),
                writeRequest.getDirect(),
                writeRequest.getNotifyClose(),
                writeRequest.getDeallocateBlocks(),
                writeRequest.getBlockMetadataList(),
                buffer,
                writeRequest.hasWriteEcOptions() ? new EcOptions(writeRequest.getWriteEcOptions()) : null,
                writeRequest.hasExpectedFilesize() ? writeRequest.getExpectedFilesize() : null,
                writeRequest.hasPiggyBackedTruncate() ? writeRequest.getPiggyBackedTruncate() : null,
                new WriteCompletion(this, fileInfo, rpcRequest, file, timer),
                opContext);
    }
}

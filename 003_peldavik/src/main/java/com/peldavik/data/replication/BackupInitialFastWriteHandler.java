/*
 * Serves initial fast write requests on a backup. The request is validated, and EC options are
 * built when present. The object number, block metadata, capability owner and payload buffer are
 * then packed into a BlockWriteData, and the chunk store's initialFastWrite is called with it. The
 * reply is produced later by a BackupInitialFastWriteCallback, which receives the request so it
 * can log the file id.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.replica.FastWriteVersionFactory;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitialFastWriteRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

public class BackupInitialFastWriteHandler extends ReplicationHandler<STORAGESERVICEREPLICATION$InitialFastWriteRequest> {

    public BackupInitialFastWriteHandler(Map<Long, StorageDevice> devices) {
        super(devices, DeleteCallback.forOperation("op=backupInitialFastWrite"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$InitialFastWriteRequest request,
                                      ReusableBuffer buffer) {
        // Requires an on-disk format with positive block and object sizes, a replica set, an
        // object version that FastWriteVersionFactory accepts, and a non-null payload buffer.
        // processRequest dereferences that buffer to create a view, so a request without data is
        // rejected here.
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && FastWriteVersionFactory.isValidVersion(request.getObjectVersion())
                && buffer != null;
    }

    @Override
    protected LatencyTimer createTimer() {
        // don't track latency for backup writes
        return null;
    }

    @Override
    protected void processRequest(STORAGESERVICEREPLICATION$InitialFastWriteRequest body, ReusableBuffer objData,
            RpcCall rpcCall, FileHandle fileHandle, StorageDevice dev, LatencyTimer timer,
            OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup initial fast write (f:%s)",
                cap.getFileId());

        // EC options stay null when the request carries none, so a write without EC settings
        // passes null through to the chunk store.
        EcOptions ecOptions = null;
        if (body.hasEcOptions()) {
            ecOptions = new EcOptions(body.getEcOptions());
        }

        // The payload buffer itself goes into BlockWriteData, and a separate view of it is passed
        // alongside in the initialFastWrite call.
        BlockWriteData blockWriteData = new BlockWriteData(
                body.getObjectNumber(),
                body.getBlockMetadataList(),
                cap.getCapabilityOwner(),
                objData);
        // The sync and direct write flags come from the request. The fixed true argument and the
        // view buffer are passed as given, and the callback gets this handler's context to compare
        // on completion.
        dev.getChunkStore().initialFastWrite(cap, blockWriteData,
                body.getSyncWrite(),
                body.getDirectWrite(),
                true,
                objData.createViewBuffer(), ecOptions,
                new BackupInitialFastWriteCallback(this, context, body, rpcCall, fileHandle, timer), context);
    }

}

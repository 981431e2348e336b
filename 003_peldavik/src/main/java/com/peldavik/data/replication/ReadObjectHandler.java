/*
 * Serves replication reads of a whole object. After checking the request, it reads the named
 * object from the device's chunk store, from offset 0 for the full object size, and leaves the
 * reply to a ReadObjectCallback. The generic execute and validateRequest of ReplicationHandler are
 * overridden only to cast the message and call the typed methods.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

public class ReadObjectHandler extends ReplicationHandler {
    /**
     * Timer source for read latency; a new timer starts for each request.
     */
    private static final LatencyMetric readLatency = new LatencyMetric("/data/replication/read_object/latency",
                                                                                    "total latency of get read object operations", LatencyMetric.DEFAULT_BUCKETS);

    public ReadObjectHandler(Map<Long, StorageDevice> devices) {
        super(devices, inFlightMetric.withLabel("op=readObject"));
    }

    protected boolean isRequestValid(STORAGESERVICEREPLICATION$ReadObjectRequest request, ReusableBuffer data) {
        // Besides positive block and object sizes and a replica set, the file id must be present
        // and non-empty, and the minimum object version must be at least 1.
        return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0 && request.getOnDiskFormat().getObjectSizeBytes() > 0
               && request.hasReplicaSet() && request.hasFileId() && !request.getFileId().isEmpty() && request.getMinimumObjectVersion() > 0;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        return readLatency.startTimer();
    }

    protected void executeRead(STORAGESERVICEREPLICATION$ReadObjectRequest request, ReusableBuffer data, RpcCall rpcCall, FileHandle fileHandle,
                               StorageDevice storageDevice, LatencyTimer timer, OperationContext operationContext) {
        // The handle comes from openFile in ReplicationHandler.handle and is closed when the reply
        // is sent.
        CapabilityRequest capability = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "readObject (f:%s o:%d)", capability.getFileId(), request.getObjectNumber());

        // The object size is a long, narrowed with a cast to int for the read length.
        storageDevice.getChunkStore().readObject(capability, request.getObjectNumber(), 0,
                (int) capability.getOnDiskFormat().getObjectSizeBytes(), true, true, null, null, 0,
                new ReadObjectCallback(this, operationContext, request, capability, rpcCall, fileHandle, timer), operationContext);
    }

    @Override
    protected void execute(Message request, ReusableBuffer data, RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer,
                           OperationContext operationContext) {
        executeRead((STORAGESERVICEREPLICATION$ReadObjectRequest) request, data, rpcCall, fileHandle, storageDevice, timer, operationContext);
    }

    @Override
    protected boolean validateRequest(Message request, ReusableBuffer data) {
        // A message of another type throws ClassCastException here, which handle does not catch
        // because validation runs before its try block.
        return isRequestValid((STORAGESERVICEREPLICATION$ReadObjectRequest) request, data);
    }
}

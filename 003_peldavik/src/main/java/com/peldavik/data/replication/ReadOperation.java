/*
 * Serves client read requests on a storage device. StorageServiceOperation is given the op=read
 * label, and this class supplies its hooks: which requests are well formed, which capability modes
 * may read, that a READ lock is wanted, and a fresh latency timer per request. execute hands the
 * read to the device's repair operations object. A ReadResponseHandler then turns the outcome into
 * the RPC reply or error.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.STORAGESERVICE$ReadRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class ReadOperation extends StorageServiceOperation {

    /**
     * Whole-operation latency for reads; getLatencyMetric starts one measurement from it on each
     * call.
     */
    static final LatencyMetric READ_LATENCY =
            new LatencyMetric("/osd/read/latency", "total latency of read operations",
                    LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Byte counts taken from the request, so this records what was asked for, not what came back.
     */
    static final Histogram READ_SIZE = new Histogram(
            "/osd/read/size", "sizes (bytes) of read operations", Histogram.SIZE_BUCKETS,
            Metrics$MetricDescription$Unit.BYTES);

    public ReadOperation(Map localDevices) {
        super(localDevices, true, labels("op=read"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // Accepted only when every field the read needs is present, both layout sizes are
        // positive, and no lock or unlock request rides along; a block size of 0 alone rejects the
        // request.
        return request.hasAccessCapability()
                && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.hasStorageFileId()
                && request.hasReadRequest()
                && !request.hasSetLockRequest()
                && !request.hasUnlockRequest();
    }

    @Override
    protected Set getAllowedModes(
            STORAGESERVICE$StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.READ;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        // Starts a new running measurement on every call rather than returning a shared timer.
        return READ_LATENCY.start();
    }

    @Override
    protected void execute(
            ClientIdentity clientIdentity,
            STORAGESERVICE$StorageServiceRequest request,
            ReusableBuffer decodedPayload,
            RpcCall rpcCall,
            FileHandle handle,
            StorageDevice device,
            LatencyTimer pendingResponseTimer,
            OperationContext parentContext) {

        STORAGESERVICE$ReadRequest read = request.getReadRequest();
        // Recorded before the read is issued, so reads that later fail are counted too.
        READ_SIZE.record(read.getBytesToRead());
        // Absent optional fields are passed as null instead of their protobuf default values, so
        // the callee can tell unset from zero. The handler carries the RPC call, handle and
        // pending timer, so the reply can be sent when the read reports back.
        device.getRepairOperations().read(
                handle.getFileId(),
                read.getObjectNumber(),
                read.getOffsetInObject(),
                read.getBytesToRead(),
                read.getVerifyCrc(),
                read.getIncludeBlockVersions(),
                read.hasReadEcOptions() ? read.getReadEcOptions() : null,
                read.hasExpectedFilesize() ? read.getExpectedFilesize() : null,
                request.getAccessCapability().getAccessMode(),
                new ReadResponseHandler(
                        this, rpcCall, handle, pendingResponseTimer),
                parentContext);
    }

}

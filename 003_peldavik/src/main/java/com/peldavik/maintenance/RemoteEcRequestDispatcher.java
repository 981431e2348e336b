/*
 * Turns remote EC maintenance work on one segment of a file into throttled storage operations:
 * catch-up of stripes, rebuild of one object, rebuild of stripes, and a consistency check. Each
 * dispatch method takes the same path: cancel the result if the target is not enabled, collect the
 * devices of the segment at the given offset from the file layout, resolve them to distinct usable
 * endpoints, fail the result if none remain, build the protobuf request, and admit an operation to
 * the limiter. The operation gets a fresh request id, the retry limit, a callback around the
 * result handler and a task id made from the operation kind, global file id, first endpoint and
 * all device ids.
 */
package com.peldavik.maintenance;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.d.storageops.CatchUpSegmentOperation;
import com.peldavik.d.storageops.CheckConsistencyOperation;
import com.peldavik.d.storageops.RebuildObjectRpc;
import com.peldavik.d.storageops.RebuildStripesRpc;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.RequestLimiter;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$Segment;
import com.peldavik.proto.REMOTEECMAINTENANCE$CatchUpSegmentRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$CheckConsistencyRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildObjectRequest;
import com.peldavik.proto.REMOTEECMAINTENANCE$RebuildStripesRequest;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class RemoteEcRequestDispatcher {
    /**
     * Sent to the result when no device of the segment resolves to a usable endpoint, which
     * includes a layout with no segment at the requested offset.
     */
    public static final RPC$RPCHeader$ErrorResponse NO_TARGET_DEVICE_ERROR = RpcChecks.error("The requested operation " +
            "cannot be attributed to any target device.");
    /**
     * Maps each device entry to its id for the task id; Collections2.transform returns a live
     * view, so the mapping runs only when the view is read.
     */
    private static final Function<ConfigHelper, Long> deviceIdExtractor = new DeviceIdExtractor();

    /**
     * Target checked with isEnabled before each dispatch and passed to every operation.
     */
    private final String targetId;
    /**
     * Passed unchanged to every operation.
     */
    private final int retryLimit;
    /**
     * Creates the task id attached to each operation.
     */
    private final IdSource taskIdFactory;
    /**
     * Client factory passed to every operation.
     */
    private final RemoteEcmClientFactory deviceRegistry;
    /**
     * Source of the device table used to resolve endpoints.
     */
    private final DeviceRegistry deviceMap;
    /**
     * Admits each operation and hands out its request id.
     */
    private final RequestLimiter rpcCommandSender;
    /**
     * Asked isEnabled(targetId) before any work, and also passed to each operation.
     */
    private final TaskExecutor cancellationCheck;

    public RemoteEcRequestDispatcher(String targetId, int retryLimit, IdSource taskIdFactory,
                                     RemoteEcmClientFactory deviceRegistry, DeviceRegistry deviceMap,
                                     RequestLimiter rpcCommandSender, TaskExecutor cancellationCheck) {
        this.targetId = targetId;
        this.retryLimit = retryLimit;
        this.taskIdFactory = taskIdFactory;
        this.deviceRegistry = deviceRegistry;
        this.deviceMap = deviceMap;
        this.rpcCommandSender = rpcCommandSender;
        this.cancellationCheck = cancellationCheck;
    }

    /**
     * Catches up the given stripes of the segment starting at segmentOffset; the layout is taken
     * from entry.getFileLayout(), while dispatchRebuildObject reads it from the file storage
     * descriptor.
     */
    public void dispatchCatchUpSegment(FileEntry entry, long segmentOffset, Collection<Long> stripeIds, LocalRegistry reporter,
                                       ResultHandler result) {
        // A disabled target cancels the result before any lookup, and no operation is admitted.
        if (!cancellationCheck.isEnabled(targetId)) {
            result.cancel();
            return;
        }

        // allDevices keeps every device of the segment for the task id, while devices holds only
        // the distinct usable endpoints the operation works with.
        List<ConfigHelper> allDevices = segmentDevices(segmentOffset, entry.getFileLayout());
        List<ServiceUuid> devices = resolveDevices(allDevices);
        // Failing here also avoids devices.get(0) below on an empty list.
        if (devices.isEmpty()) {
            result.fail(NO_TARGET_DEVICE_ERROR);
            return;
        }

        REMOTEECMAINTENANCE$CatchUpSegmentRequest request = REMOTEECMAINTENANCE$CatchUpSegmentRequest.newBuilder()
                .setVolumeIdBytes(entry.getVolumeIdBytes())
                .setFileId(entry.getFileId())
                .setSegmentOffset(segmentOffset)
                .addAllStripeId(stripeIds)
                .build();

        // The first resolved endpoint goes into the task id; the order comes from segmentDevices,
        // which collects into a HashSet.
        rpcCommandSender.admit(new CatchUpSegmentOperation(targetId, rpcCommandSender.nextRequestId(),
                retryLimit, devices, request, deviceRegistry, cancellationCheck, reporter,
                wrapCallback(result), taskIdFactory.create(StorageOperationKind.CATCH_UP_SEGMENT.toString(),
                GlobalFileIdBytes.format(entry.getVolumeIdBytes(), entry.getFileId().longValue()), devices.get(0).getUuid(),
                Collections2.transform(allDevices, deviceIdExtractor))));
    }

    /**
     * objectIndex is sent as the object number, together with the stripe id and segment offset
     * from the spec.
     */
    public void dispatchRebuildObject(FileEntry entry, RebuildObjectSpec object, int objectIndex,
                                      LocalRegistry reporter, ResultHandler result) {
        if (!cancellationCheck.isEnabled(targetId)) {
            result.cancel();
            return;
        }

        List<ConfigHelper> allDevices = segmentDevices(object.getSegmentOffset(),
                entry.getFileStorageDescriptor().getFileLayout());
        List<ServiceUuid> devices = resolveDevices(allDevices);
        if (devices.isEmpty()) {
            result.fail(NO_TARGET_DEVICE_ERROR);
            return;
        }

        REMOTEECMAINTENANCE$RebuildObjectRequest request = REMOTEECMAINTENANCE$RebuildObjectRequest.newBuilder()
                .setVolumeIdBytes(entry.getVolumeIdBytes())
                .setFileId(entry.getFileId())
                .setSegmentOffset(object.getSegmentOffset())
                .setStripeId(object.getStripeId())
                .setObjectNumber(objectIndex)
                .build();

        // The task id uses the global file id carried by the spec, while the other methods format
        // it from volume id and file id.
        rpcCommandSender.admit(new RebuildObjectRpc(targetId, rpcCommandSender.nextRequestId(), retryLimit,
                devices, request, deviceRegistry, cancellationCheck, reporter, wrapCallback(result),
                taskIdFactory.create(StorageOperationKind.REBUILD_OBJECT.toString(), object.getGlobalFileId(),
                devices.get(0).getUuid(), Collections2.transform(allDevices, deviceIdExtractor))));
    }

    /**
     * Takes volume id, file id and layout directly rather than a FileEntry; otherwise follows the
     * same steps as catch-up.
     */
    public void dispatchRebuildStripes(ByteString volumeId, long fileId, long segmentOffset,
                                       Collection<Long> stripeIds, FILEDATAMODEL$FileLayout fileLayout, LocalRegistry reporter,
                                       ResultHandler result) {
        if (!cancellationCheck.isEnabled(targetId)) {
            result.cancel();
            return;
        }

        List<ConfigHelper> allDevices = segmentDevices(segmentOffset, fileLayout);
        List<ServiceUuid> devices = resolveDevices(allDevices);
        if (devices.isEmpty()) {
            result.fail(NO_TARGET_DEVICE_ERROR);
            return;
        }

        REMOTEECMAINTENANCE$RebuildStripesRequest request = REMOTEECMAINTENANCE$RebuildStripesRequest.newBuilder()
                .setVolumeIdBytes(volumeId)
                .setFileId(fileId)
                .setSegmentOffset(segmentOffset)
                .addAllStripeId(stripeIds)
                .build();

        rpcCommandSender.admit(new RebuildStripesRpc(targetId, rpcCommandSender.nextRequestId(), retryLimit,
                devices, request, deviceRegistry, cancellationCheck, reporter, wrapCallback(result),
                taskIdFactory.create(StorageOperationKind.REBUILD_STRIPES.toString(),
                GlobalFileIdBytes.format(volumeId, fileId),devices.get(0).getUuid(), Collections2.transform(allDevices,
                deviceIdExtractor))));
    }

    /**
     * Covers the whole segment: the request carries no stripe ids.
     */
    public void dispatchCheckConsistency(ByteString volumeId, long fileId, long segmentOffset,
                                         FILEDATAMODEL$FileLayout fileLayout, LocalRegistry reporter,
                                         ResultHandler result) {
        if (!cancellationCheck.isEnabled(targetId)) {
            result.cancel();
            return;
        }

        List<ConfigHelper> allDevices = segmentDevices(segmentOffset, fileLayout);
        List<ServiceUuid> devices = resolveDevices(allDevices);
        if (devices.isEmpty()) {
            result.fail(NO_TARGET_DEVICE_ERROR);
            return;
        }

        REMOTEECMAINTENANCE$CheckConsistencyRequest request = REMOTEECMAINTENANCE$CheckConsistencyRequest.newBuilder()
                .setVolumeIdBytes(volumeId)
                .setFileId(fileId)
                .setSegmentOffset(segmentOffset)
                .build();

        // The only method whose callback is a ConsistencyResponseCallback rather than the
        // ResultHandlerCallback from wrapCallback.
        rpcCommandSender.admit(new CheckConsistencyOperation(targetId, rpcCommandSender.nextRequestId(),
                retryLimit, devices, request, deviceRegistry, cancellationCheck, reporter,
                new ConsistencyResponseCallback(this, result), taskIdFactory.create(StorageOperationKind.CHECK_CONSISTENCY
                .toString(), GlobalFileIdBytes.format(volumeId, fileId), devices.get(0).getUuid(),
                Collections2.transform(allDevices, deviceIdExtractor))));
    }

    /**
     * Adapts the ResultHandler to the RpcListener the operations report to; the callback also gets
     * this dispatcher.
     */
    private RpcListener wrapCallback(ResultHandler result) {
        return new ResultHandlerCallback(this, result);
    }

    /**
     * Resolves the distinct endpoints of the given devices, skipping unusable devices and devices without endpoint.
     */
    private List<ServiceUuid> resolveDevices(List<ConfigHelper> devices) {
        // Devices are checked in list order, and the first device with a given endpoint wins.
        List<ServiceUuid> targets = new ArrayList<>(devices.size());

        // The table is fetched once, so every device of the call is looked up in the same table
        // instance.
        DeviceTable table = deviceMap.getDeviceTable();
        for (ConfigHelper id : devices) {
            DeviceInfo device = table.getDevice(id.getDeviceId());
            // Example: three devices where one is decommissioned and the other two share an
            // endpoint give a single target.
            if (device.isRegenerateOrDecommissioned() || device.getEndpoint().isEmpty()
                    || targets.contains(device.getEndpoint())) {
                continue;
            }

            targets.add(device.getEndpoint());
        }

        return targets;
    }

    /**
     * Collects the devices of every stripe of the first segment whose start offset equals offset;
     * the HashSet drops a device listed in several stripes, as ConfigHelper equality defines it.
     * Every entry is typed as a data device.
     */
    private static List<ConfigHelper> segmentDevices(long offset, FILEDATAMODEL$FileLayout layout) {
        Collection<ConfigHelper> retval = new HashSet<>();
        for (FILEDATAMODEL$Segment segment : layout.getSegmentList()) {
            // Example: segments starting at 0 and 1048576 with offset 1048576 skip the first and
            // use the second; no match yields an empty list.
            if (segment.getStartOffset() != offset)
                continue;
            for (FILEDATAMODEL$ReplicaSet replicaSet : segment.getStripeList()) {
                for (long deviceId : replicaSet.getDeviceIdList())
                    retval.add(new ConfigHelper(deviceId, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));
            }

            // Only the first matching segment is read; later segments with the same offset are
            // ignored.
            break;
        }

        return new ArrayList<>(retval);
    }
}

/*
 * Issues the registry queries this component needs and turns their answers into results for
 * handlers supplied by the caller. Volume and device queries are wrapped as throttled operations
 * and passed to the RequestLimiter's admit method with a fresh request id. Each operation carries
 * a callback object from this package that reports back. Describing a device takes two steps:
 * describeDevice filters out unusable devices, then resolveUuid asks the RPC client for the
 * device's endpoints and DeviceInfoCallback assembles the DeviceInfo. Every request is tagged with
 * a context that names its RegistryRequestType.
 */
package com.peldavik.d.registry;

import com.google.common.base.Strings;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.d.storageops.GetStorageDevicesOperation;
import com.peldavik.maintenance.storageops.GetVolumesOperation;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.RequestLimiter;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES$GetVolumesRequest;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;
import com.peldavik.rpc.ServiceUuids;
import com.peldavik.rpc.UuidType;

import java.util.List;

public class DeviceRegistryClient {
    final String serviceId;

    private final int maxAttempts;
    private final IdSource contextFactory;
    private final RegistryClientFactory retryOptionsFactory;
    private final RpcClient rpcClient;
    private final RequestLimiter registryClient;
    final TaskExecutor executor;

    public DeviceRegistryClient(String serviceId, int maxAttempts, IdSource contextFactory,
                                RegistryClientFactory retryOptionsFactory, RpcClient rpcClient, RequestLimiter registryClient,
                                TaskExecutor executor) {
        this.serviceId = serviceId;
        this.maxAttempts = maxAttempts;
        this.contextFactory = contextFactory;
        this.retryOptionsFactory = retryOptionsFactory;
        this.rpcClient = rpcClient;
        this.registryClient = registryClient;
        this.executor = executor;
    }

    public void isVolumeDeleted(final String volumeUuid, LocalRegistry localRegistry, final ResultHandler callback) {
        // Asking for deleted volumes as well lets VolumeDeletedCallback find a deleted volume and
        // report true, instead of finding no match.
        DIRVOLUMES$GetVolumesRequest request = DIRVOLUMES$GetVolumesRequest.newBuilder()
                .addUuid(volumeUuid)
            .setOBSOLETEIncludeDeleted(true)
                .build();
        // For this query the volumes client is created with INFINITELY retry behavior.
        registryClient.admit(new GetVolumesOperation(
                serviceId, registryClient.nextRequestId(), maxAttempts, request,
                retryOptionsFactory.newDirVolumesClient(RetryOptions$RetryBehavior.INFINITELY), executor, localRegistry,
                new VolumeDeletedCallback(this, callback, volumeUuid),
                contextFactory.create(RegistryRequestType.IS_VOLUME_DELETED.toString(),
                volumeUuid, "registry:", ChannelFactory.REGISTRY_RPC_TARGET)));
    }

    public void getDataDevices(LocalRegistry localRegistry, ResultHandler<List<DeviceInfo>, ?> callback)  {
        // Restricting the query to DATA_DEVICE keeps other service and device types out of the
        // reply.
        DIRREGISTRY$GetStorageDevicesRequest request = DIRREGISTRY$GetStorageDevicesRequest.newBuilder()
                .setOnlyType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE)
                .build();
        // The context gets no subject uuid because the query covers all data devices.
        registryClient.admit(new GetStorageDevicesOperation(
                serviceId, registryClient.nextRequestId(), maxAttempts, request,
                retryOptionsFactory.dirRegistryClient(), executor, localRegistry,
                new DataDevicesCallback(this, callback),
                contextFactory.create(RegistryRequestType.GET_DATA_DEVICES.toString(),
                        null, "registry:", ChannelFactory.REGISTRY_RPC_TARGET)));
    }

    /**
     * Reports null for a decommissioned device, or for one whose monitoring shows no positive
     * capacity, so a collecting handler skips it. Otherwise it resolves the device's uuid and
     * completes the callback asynchronously with a full DeviceInfo.
     */
    void describeDevice(DIRREGISTRY$StorageDeviceState device, ResultHandler<DeviceInfo, ?> callback) {
        if (device.getStatus() == DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
            callback.succeed(null);
            return;
        }

        // A capacity of zero or below is treated as missing monitoring data. The decommissioned
        // check runs first, so a decommissioned device is skipped without this debug log.
        if (device.getDynamicInformation().getCapacityBytes() <= 0L) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG,
                        this, "Skipping OSD with missing monitoring data %s", device.getDeviceId());
            }
            callback.succeed(null);
            return;
        }

        DIRREGISTRY$StorageDeviceState$Content content = findContent(device, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
        // Precondition: every data device carries a DATA_DEVICE content entry. This is checked
        // only when assertions are enabled.
        assert content != null;
        ConfigHelper deviceKey = new ConfigHelper(device.getDeviceId(), DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
        resolveUuid(deviceKey.toUuid(), new DeviceInfoCallback(this, callback, content, deviceKey, device));
    }

    /**
     * The uuid must be of registry type or contain a non-empty uuid part. If guardFuture returns
     * null, no RPC is sent and this method never answers the callback.
     */
    private void resolveUuid(String uuid, final ResultHandler<List<String>, ?> callback) {
        assert ServiceUuids.isOfType(uuid, UuidType.REGISTRY)
                || !Strings.isNullOrEmpty(ServiceUuids.getUuid(uuid)): "Invalid target " + uuid;
        // The answer is handed on on a task executor worker, as the registry operations' answers are.
        ResultHandler guarded = executor.guardFuture(serviceId, new UuidResolveCallback(this, callback, uuid));
        if (guarded == null) {
            return;
        }
        rpcClient.resolve(uuid, contextFactory.createWithCallback(RegistryRequestType.RESOLVE_UUID.toString(),
                uuid, "registry:", ChannelFactory.REGISTRY_RPC_TARGET, guarded));
    }

    /**
     * Returns the first content entry of the given type in list order, or null when the device has
     * none.
     */
    static DIRREGISTRY$StorageDeviceState$Content findContent(
            DIRREGISTRY$StorageDeviceState device, DIRTYPES$ServiceOrDeviceType type) {

        for (DIRREGISTRY$StorageDeviceState$Content content : device.getContentList()) {
            if (content.getContentType() == type) return content;
        }
        return null;
    }
}

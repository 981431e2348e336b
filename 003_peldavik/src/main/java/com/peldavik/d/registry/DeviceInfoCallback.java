package com.peldavik.d.registry;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;

import java.util.List;

/**
 * Completes a device's DeviceInfo once its uuid has been resolved to addresses. It combines the
 * DATA_DEVICE content, the device key and the registry state captured in describeDevice.
 */
class DeviceInfoCallback extends ResultHandler<List<String>, Void> {
    final DeviceRegistryClient owner;
    final ResultHandler callback;
    final DIRREGISTRY$StorageDeviceState$Content content;
    final ConfigHelper deviceKey;
    final DIRREGISTRY$StorageDeviceState deviceState;

    DeviceInfoCallback(DeviceRegistryClient owner, ResultHandler callback,
            DIRREGISTRY$StorageDeviceState$Content content, ConfigHelper deviceKey,
            DIRREGISTRY$StorageDeviceState deviceState) {

        this.owner = owner;
        this.callback = callback;
        this.content = content;
        this.deviceKey = deviceKey;
        this.deviceState = deviceState;
    }

    @Override
    public void onResult(List<String> services) {
        callback.succeed(
                DeviceInfo.builder()
                        .serviceUuid(new ServiceUuid(content.getServiceUuid()))
                        .deviceId(deviceKey)
                        .addresses(services)
                        .status(deviceState.getStatus())
                        .tags(deviceState.getTags().getTagsList())
                        .available(content.getIsAvailable())
                        .usedBytes(deviceState.getDynamicInformation().getUsedBytes())
                        .capacity(deviceState.getDeviceCapacity())
                        .volumeDatabaseCount(deviceState.getDynamicInformation().getVolumeDatabaseCount())
                        .failureDomains(deviceState.getFailureDomainInfosList())
                        .build());
    }

    @Override
    public void onError(Void f) {
        // UuidResolveCallback only ever calls succeed, so no error reaches this handler.
        assert false : "This block should be unreachable.";
    }
}

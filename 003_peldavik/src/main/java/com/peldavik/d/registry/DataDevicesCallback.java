package com.peldavik.d.registry;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRREGISTRY$GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.rpc.RpcChecks;

import java.util.Collections;
import java.util.List;

/**
 * Turns the registry's data device list into DeviceInfos: every device is described (its uuid
 * resolved to addresses) and a DeviceCollector hands the callback the list of the usable ones
 * once all are done. An empty list succeeds at once; an RPC failure fails the callback.
 */
class DataDevicesCallback implements RpcCallback<DIRREGISTRY$GetStorageDevicesResponse> {

    final DeviceRegistryClient owner;
    final ResultHandler<List<DeviceInfo>, ?> callback;

    DataDevicesCallback(DeviceRegistryClient owner, ResultHandler<List<DeviceInfo>, ?> callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcControl<DIRREGISTRY$GetStorageDevicesResponse> control) {
        List<DIRREGISTRY$StorageDeviceState> devices;
        try {
            devices = control.get().getDeviceList();
        } catch (Exception e) {
            callback.fail(RpcChecks.toErrorResponse(e));
            return;
        }
        if (devices.isEmpty()) {
            callback.succeed(Collections.emptyList());
            return;
        }
        DeviceCollector collector = new DeviceCollector(devices.size(), callback);
        for (DIRREGISTRY$StorageDeviceState device : devices) {
            owner.describeDevice(device, collector);
        }
    }
}

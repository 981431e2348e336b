package com.peldavik.registry.streaming;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateResponse;

import java.util.Collection;

/**
 * The first message of a device state subscription: the state of the devices it asked for.
 */
class DeviceStateResponder extends LeaseMessageEncoder<DIRREGISTRY$StreamDeviceStateResponse, Collection> {
    final DeviceStateStream stream;

    DeviceStateResponder(DeviceStateStream stream, DIRREGISTRY$StreamDeviceStateResponse emptyResponse) {
        super(emptyResponse);
        this.stream = stream;
    }

    @Override
    public DIRREGISTRY$StreamDeviceStateResponse toResponse(Collection devices) {
        return stream.buildDevicesResponse(devices);
    }
}

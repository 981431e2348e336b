package com.peldavik.server.devices;

import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/** A registered device as the registry's device table holds it. */
public class DeviceInfo {
    private final DIRDATAMODEL$StorageDevice device;

    public DeviceInfo(DIRDATAMODEL$StorageDevice device) {
        this.device = device;
    }

    /** Whether the device holds content of the type; a device may hold several. */
    public boolean hasContentType(DIRDATAMODEL$DeviceContent$ContentType type) {
        for (DIRDATAMODEL$DeviceContent content : device.getContentList()) {
            if (content.getContentType() == type) {
                return true;
            }
        }
        return false;
    }

    public DIRDATAMODEL$StorageDevice$Status getDeviceStatus() {
        return device.getDeviceStatus();
    }
}

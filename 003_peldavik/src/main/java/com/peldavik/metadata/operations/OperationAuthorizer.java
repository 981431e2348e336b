package com.peldavik.metadata.operations;

import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import java.util.Collection;

/**
 * Authorizes data access the service makes itself (copying, repairing or deleting file data on
 * data devices): capabilities for a file limited to the devices of its layout.
 */
public class OperationAuthorizer {

    private final CapabilityIssuer issuer;
    private final DeviceRegistry devices;

    public OperationAuthorizer(CapabilityIssuer issuer, DeviceRegistry devices) {
        this.issuer = issuer;
        this.devices = devices;
    }

    /** A capability to read the file's data from the devices. */
    public FILEDATAMODEL$FileAccessCapability authorizeRead(ByteString volumeName, long fileId,
            Collection<Long> deviceIds) {
        return issuer.readOnly(GlobalFileIdBytes.format(volumeName, fileId), deviceIds);
    }

    /** A capability to write the file's data on the devices, for operations that may run long. */
    public FILEDATAMODEL$FileAccessCapability authorizeWrite(ByteString volumeName, long fileId,
            Collection<Long> deviceIds) {
        return issuer.readWriteNonExpiring(GlobalFileIdBytes.format(volumeName, fileId), deviceIds);
    }

    public DeviceRegistry getDeviceRegistry() {
        return devices;
    }
}

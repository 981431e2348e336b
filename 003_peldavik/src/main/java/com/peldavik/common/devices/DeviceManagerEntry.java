/*
 * Holds one device known to the manager: its descriptor, fixed at creation, and two fields the
 * manager sets later, the registry mode and whether it is registered.
 */
package com.peldavik.common.devices;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/** A device the device manager knows: its descriptor and its mode in the registry. */
public class DeviceManagerEntry {

    private final DeviceDescriptor descriptor;
    /**
     * Volatile because scans, stream events and callers set and read it from different threads; it
     * is null until the registry gives a mode.
     */
    private volatile DIRDATAMODEL$StorageDevice$Status status;
    private volatile boolean registered;

    DeviceManagerEntry(DeviceDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public DeviceDescriptor getDescriptor() {
        return descriptor;
    }

    public DIRDATAMODEL$StorageDevice$Status getStatus() {
        return status;
    }

    void setStatus(DIRDATAMODEL$StorageDevice$Status status) {
        this.status = status;
    }

    public boolean isRegistered() {
        return registered;
    }

    void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    public String toString() {
        return descriptor + ", mode " + status + (registered ? ", registered" : "");
    }
}

/*
 * Receives a changed storage device together with the database sequence number of that change.
 */
package com.peldavik.registry.streaming;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;

public interface DeviceSequenceListener {
    void onDeviceUpdate(DIRDATAMODEL$StorageDevice device, DIRTYPES$DatabaseSequenceNumber sequenceNumber);
}

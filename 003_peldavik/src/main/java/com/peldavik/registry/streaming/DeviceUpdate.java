/*
 * Pairs a changed device with the database sequence number of that change; DynamicDevicePublisher
 * builds it and DynamicDeviceResponder reads it.
 */
package com.peldavik.registry.streaming;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;

class DeviceUpdate {
  final DIRDATAMODEL$StorageDevice device;
  final DIRTYPES$DatabaseSequenceNumber sequenceNumber;

  DeviceUpdate(DIRDATAMODEL$StorageDevice device, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    this.device = device;
    this.sequenceNumber = sequenceNumber;
  }
}

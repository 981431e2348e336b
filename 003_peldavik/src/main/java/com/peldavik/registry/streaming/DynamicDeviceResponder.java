/*
 * Turns the updates DynamicDevicePublisher hands its stream into placement responses. A full
 * response comes from the publisher's buildResponse. An update for one device comes from the
 * publisher's registry service and is stamped with that update's own sequence number.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementResponse;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.util.Collection;

class DynamicDeviceResponder extends CredentialResponseStream {
  final DynamicDevicePublisher publisher;

  DynamicDeviceResponder(
      DynamicDevicePublisher publisher,
      DIRREGISTRY$StreamDevicesForPlacementResponse initialResponse) {
    super(initialResponse);
    this.publisher = publisher;
  }

  public DIRREGISTRY$StreamDevicesForPlacementResponse buildFullResponse() {
    return publisher.buildResponse();
  }

  public DIRREGISTRY$StreamDevicesForPlacementResponse buildUpdateResponse(
      DeviceUpdate deviceUpdate) {
    // A null update, as sent by publishPeriodicUpdate, yields the full placement list.
    if (deviceUpdate == null) {
      return publisher.buildResponse();
    }

    Collection states =
        publisher.devices.getDevicePlacementInfo(
            deviceUpdate.device, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);
    DIRREGISTRY$StreamDevicesForPlacementResponse response;
    // When the registry has no placement info for the device, the response carries only its id in
    // deviceIdWithoutDataContent, not an empty device list.
    if (states.isEmpty()) {
      response =
          DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
              .setDeviceIdWithoutDataContent(deviceUpdate.device.getDeviceId())
              .setVersionLogSequenceNumber(deviceUpdate.sequenceNumber)
              .build();
    } else {
      response =
          DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder()
              .addAllDevice(states)
              .setVersionLogSequenceNumber(deviceUpdate.sequenceNumber)
              .build();
    }

    return response;
  }

  @Override
  public Message getUpdateMessage(Object deviceUpdate) {
    // The update object must be a DeviceUpdate or null; any other type throws ClassCastException.
    return buildUpdateResponse((DeviceUpdate) deviceUpdate);
  }

  @Override
  public Message getFullMessage() {
    return buildFullResponse();
  }
}

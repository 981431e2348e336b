/*
 * Checks that a device found by a scan is announced once as added, and that a later fetch of
 * device modes from the registry reports only a mode change. The registry client is a subclass
 * whose listDevices always returns device 2 as OFFLINE. The state stream ignores subscriptions,
 * and a listener records every event in order.
 */
package com.peldavik.common.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRY$DeviceState;
import com.peldavik.proto.DIRREGISTRY$ListDevicesRequest;
import com.peldavik.proto.DIRREGISTRY$ListDevicesResponse;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A device task's fetch of the devices' modes tells the listeners the mode of a running device; it does not start it again. */
class DeviceManagerDataTest {
  @Test
  void fetchingAFoundDeviceChangesItsModeWithoutStartingItAgain() throws Exception {
    DIRREGISTRYServiceClient registry = new DIRREGISTRYServiceClient(null) {
      @Override
      public DIRREGISTRY$ListDevicesResponse listDevices(DIRREGISTRY$ListDevicesRequest request) {
        // Device 2 matches the descriptor the scan returns, so the fetched state applies to a
        // device the manager already knows.
        return DIRREGISTRY$ListDevicesResponse.newBuilder().addDevices(DIRREGISTRY$DeviceState.newBuilder()
            .setDeviceId(2).setStatus(DIRDATAMODEL$StorageDevice$Status.OFFLINE)).build();
      }
    };
    // Subscribing does nothing here, so the explicit fetch is the only way device state reaches
    // the manager.
    DeviceStateStream stream = new DeviceStateStream("data-1", registry, null) {
      @Override
      public void subscribeToDevices(List<Long> deviceIds) {
      }
    };
    // The supplier takes the place of the local disk scan and returns one rotating disk, id 2 at
    // /dd1.
    DeviceManagerData manager = new DeviceManagerData(stream, () -> List.of(new DeviceDescriptor(2, "/dd1", null, null,
        null, null, DIRREGISTRY$DeviceHardwareType.ROTATING_DISK, Collections.emptyList())),
        DIRTYPES$ServiceOrDeviceType.DATA_DEVICE, registry, 1000, null);
    List<String> events = new ArrayList<>();
    manager.addListener(new DeviceEventListener() {
      public void onDeviceAdded(DeviceDescriptor descriptor, DIRDATAMODEL$StorageDevice$Status status) {
        events.add("added " + descriptor.getDeviceId());
      }

      public void onDeviceRemoved(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        events.add("removed " + deviceId);
      }

      public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        events.add("mode " + deviceId + " " + status);
      }
    });

    // scan must run first: it adds device 2, so that the fetch finds a device that is already
    // running.
    manager.scan();
    manager.fetchDevices(List.of(2L));

    // Exactly one added event and one mode event are expected; a second added event would mean the
    // fetch started the device again.
    assertEquals(List.of("added 2", "mode 2 OFFLINE"), events);
  }
}

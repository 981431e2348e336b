/*
 * Streams device state to subscribers who name the devices they follow. subscribe registers the
 * ids as keys on a LeaseNotifier, and onDeviceUpdate publishes a one-device response under that
 * device's id, which is the same kind of key. The DeviceStateResponder built in the constructor
 * receives this object and encodes each response. buildDevicesResponse answers lookups of several
 * devices at once through the DeviceFilter set by setFilter. Going inactive closes every
 * subscription, and becoming active does nothing here.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.LeaseNotifier;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRREGISTRY$StreamDeviceStateResponse;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.service.DeviceRegistryService;
import com.peldavik.rpc.RpcCall;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

/** Pushes device state to subscribers. */
public class DeviceStateStream implements DatabaseListener, DeviceSequenceListener {
  private final LeaseNotifier stream;
  private final LeaseMessageEncoder responder;

  private DeviceFilter filter;

  public DeviceStateStream(ExecutorService executor) {
    this.stream = new LeaseNotifier("device", executor);
    this.responder =
        new DeviceStateResponder(this, DIRREGISTRY$StreamDeviceStateResponse.getDefaultInstance());
  }

  /**
   * Subscribes the caller to the devices with the given ids. Updates are published under the
   * device id, so the ids are the subscription's keys.
   */
  public void subscribe(String uuid, Collection<Long> deviceIds, RpcCall call) {
    stream.subscribe(uuid, deviceIds, call, responder, deviceIds);
  }

  public void setFilter(DeviceFilter filter) {
    this.filter = filter;
  }

  @Override
  public void onDeviceUpdate(
      DIRDATAMODEL$StorageDevice device, DIRTYPES$DatabaseSequenceNumber sn) {
    // setFilter must have run before updates arrive; this check fires only when assertions are
    // enabled.
    assert filter != null;
    DIRREGISTRY$StreamDeviceStateResponse response = buildDeviceResponse(device);
    // The publish key is the device id, matching the ids given to subscribe; the sequence number
    // sn is not passed on.
    stream.publish(device.getDeviceId(), responder.encode(response));
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      stream.closeAll();
    }
  }

  public StreamRegistry getStream() {
    return stream;
  }

  DIRREGISTRY$StreamDeviceStateResponse buildDeviceResponse(DIRDATAMODEL$StorageDevice device) {
    return DIRREGISTRY$StreamDeviceStateResponse.newBuilder()
        .addDevice(DeviceRegistryService.toDeviceState(device))
        .build();
  }

  @SuppressWarnings("unchecked")
  DIRREGISTRY$StreamDeviceStateResponse buildDevicesResponse(Collection devices) {
    // The raw collection is cast unchecked to ids. The filter leaves out unknown ids, so the
    // response can list fewer devices than were asked for.
    Collection deviceStates = filter.getDeviceStates((Collection<Long>) devices);
    return DIRREGISTRY$StreamDeviceStateResponse.newBuilder()
        .addAllDevice(deviceStates)
        .build();
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}

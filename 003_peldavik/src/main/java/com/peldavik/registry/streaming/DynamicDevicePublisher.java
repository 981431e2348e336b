/*
 * Streams placement information for data devices and tracks the newest database sequence number
 * seen. onDeviceUpdate passes each change to the DynamicDeviceResponder as a DeviceUpdate.
 * publishPeriodicUpdate resends the whole list, but only while onPublishStateChanged has set the
 * published flag. latestSequenceNumber only moves forward, through the synchronized
 * updateSequenceNumber, and buildResponse stamps it on full responses. setDevices must be called
 * first, since updates and responses read that registry service.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementResponse;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementResponse$Builder;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.service.DeviceRegistryService;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

/** Pushes information about dynamic devices to registered listeners. */
public class DynamicDevicePublisher implements DatabaseListener, DeviceSequenceListener {
  /**
   * Counts periodic publishes that failed for any reason other than an aborted read transaction.
   */
  private static final Counter2 dynamicDeviceSkippedMetric =
      new Counter2(
          "/publisher/dynamic_device_update_skipped",
          Metrics$MetricDescription$Unit.NO_UNIT,
          "Number of times a dynamic device update was not published to metadata services");

  private final CredentialNotifier stream;
  private final CredentialResponseStream responder;

  DeviceRegistryService devices;
  /**
   * Written by onPublishStateChanged and read by publishPeriodicUpdate; volatile, so the periodic
   * caller sees the latest value without a lock.
   */
  private volatile boolean published;
  /**
   * Null until the first number is recorded; volatile, so readers can take it without the lock
   * that updateSequenceNumber holds.
   */
  private volatile DIRTYPES$DatabaseSequenceNumber latestSequenceNumber;

  public DynamicDevicePublisher(ExecutorService executor) {
    this.stream = new CredentialNotifier("dynamic device", executor);
    published = false;
    responder =
        new DynamicDeviceResponder(
            this, DIRREGISTRY$StreamDevicesForPlacementResponse.getDefaultInstance());
  }

  public void setDevices(DeviceRegistryService devices) {
    this.devices = devices;
  }

  public void subscribe(String uuid, RpcCall call) {
    stream.subscribe(uuid, call, responder, null);
  }

  public DIRTYPES$DatabaseSequenceNumber getLatestSequenceNumber() {
    DIRTYPES$DatabaseSequenceNumber sn = latestSequenceNumber;
    // Before any number is recorded, callers get the protobuf default instance instead of null.
    return sn != null ? sn : DIRTYPES$DatabaseSequenceNumber.getDefaultInstance();
  }

  @Override
  public void onDeviceUpdate(
      DIRDATAMODEL$StorageDevice device, DIRTYPES$DatabaseSequenceNumber sn) {
    assert devices != null;
    responder.publishUpdate(stream, new DeviceUpdate(device, sn));
    updateSequenceNumber(sn);
  }

  /** Pushes periodic dynamic device information to all listeners. */
  public void publishPeriodicUpdate() {
    try {
      // Keeps the catch clause reachable for the compiler.
      if (false) {
        throw (ErrorResponseException) null;
      }
      if (published) {
        // A null update makes DynamicDeviceResponder.buildUpdateResponse return the full placement
        // list instead of one device.
        responder.publish(stream, null);
      }
    } catch (ErrorResponseException e) {
      // Aborted read transactions are dropped silently. Other failures bump the metric and are
      // logged, and the update is not retried here.
      if (!ReadTransaction.isAborted(e)) {
        dynamicDeviceSkippedMetric.increment();
        Logging.logMessage(
            Logging.LEVEL_ERROR,
            this,
            "Did not publish periodic information about dynamic device information for placement to Metadata services, dropping update: %s",
            e);
      }
    }
  }

  @Override
  public void onPublishStateChanged(boolean shouldPublish, DIRTYPES$DatabaseSequenceNumber sn) {
    this.published = shouldPublish;
    // Turning publishing off leaves the recorded number unchanged; a null sn is ignored.
    if (shouldPublish && sn != null) {
      updateSequenceNumber(sn);
    }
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

  final DIRREGISTRY$StreamDevicesForPlacementResponse buildResponse() {
    assert devices != null;
    DIRREGISTRY$StreamDevicesForPlacementResponse$Builder builder =
        DIRREGISTRY$StreamDevicesForPlacementResponse.newBuilder();
    // Read once into a local, so the null check and the value set both come from the same read
    // even if another thread updates the field.
    DIRTYPES$DatabaseSequenceNumber sn = latestSequenceNumber;
    if (sn != null) {
      builder.setVersionLogSequenceNumber(sn);
    }
    return builder
        .addAllDevice(devices.getDevicePlacementInfo(null, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE))
        .build();
  }

  private synchronized void updateSequenceNumber(DIRTYPES$DatabaseSequenceNumber sn) {
    // Orders by epoch, then by sequence within an epoch. With (epoch 3, seq 10) stored, (3, 9) and
    // an equal (3, 10) are ignored, while (3, 11) or (4, 0) replace it.
    if (latestSequenceNumber == null
        || latestSequenceNumber.getEpochNo() < sn.getEpochNo()
        || latestSequenceNumber.getEpochNo() == sn.getEpochNo()
            && latestSequenceNumber.getSequenceNo() < sn.getSequenceNo()) {

      latestSequenceNumber = sn;
    }
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}

package com.peldavik.d.model;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContentOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$Builder;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Builder;
import com.peldavik.util.IsoTimestamp;

/**
 * A class representing a device content Entry and its state. It is based on the DeviceContentInfo
 * and provides some additional functionality such as the ability to be modified.
 */
public class DeviceContentEntry extends DeviceContentInfo {

  private final DIRDATAMODEL$DeviceContent content;
  private DIRDATAMODEL$DeviceContent$Builder contentBuilder;
  private boolean deleted;

  /**
   * The device is attached only when the owning service is the entry's current or last-seen
   * service; otherwise it is left unset.
   */
  DeviceContentEntry(ServiceDeviceContent supercontent, DIRDATAMODEL$DeviceContent content) {
    super(supercontent);
    this.content = content;

    final DeviceService service = supercontent.getService();
    if (service != null
        && (service.getUuid().equals(content.getServiceUuid())
            || service.getUuid().equals(content.getLastSeenServiceUuid()))) {
      setDevice(service);
    }
  }

  /** Constructor used to create a DeviceContentEntry from an existing content object. */
  DeviceContentEntry(long deviceId, DIRDATAMODEL$DeviceContent content) {
    super(deviceId, content.getContentType());
    this.content = content;
  }

  /** Constructor used to create a new DeviceContentEntry */
  DeviceContentEntry(long deviceId, DIRDATAMODEL$DeviceContent$ContentType deviceContentType) {
    super(deviceId, deviceContentType);
    // A new entry has no stored message, so the builder always exists and getBuilderForWrite never
    // copies from null.
    this.content = null;
    this.contentBuilder = DIRDATAMODEL$DeviceContent.newBuilder().setContentType(deviceContentType);
  }

  void setDevice(DeviceService service) {
    this.service = service;
  }

  boolean updateServiceInfo(
      String serviceUuid,
      String lastSeenServiceName,
      String lastSeenDeviceLocation,
      String lastSeenMountPath) {
    // Returns false without creating a builder when every field already matches, so an unchanged
    // report leaves no pending change.
    if (serviceUuid.equals(getContent().getServiceUuid())
        && serviceUuid.equals(getContent().getLastSeenServiceUuid())
        && lastSeenServiceName.equals(getContent().getLastSeenServiceName())
        && lastSeenDeviceLocation.equals(getContent().getLastSeenDeviceLocation())
        && lastSeenMountPath.equals(getContent().getLastSeenMountPath())) {
      return false;
    }

    // The current and the last-seen service UUID are set together, and clearing the deregistration
    // time marks the content as registered again.
    getBuilderForWrite()
        .setServiceUuid(serviceUuid)
        .setLastSeenServiceUuid(serviceUuid)
        .setLastSeenServiceName(lastSeenServiceName)
        .setLastSeenDeviceLocation(lastSeenDeviceLocation)
        .setLastSeenMountPath(lastSeenMountPath)
        .clearDeregisteredAtMs();
    return true;
  }

  boolean deregisterService(String serviceUuid, long timestampMs) {
    // Only the current owning service can deregister. The last-seen UUID is kept so the previous
    // owner is still known after deregistration.
    if (!serviceUuid.equals(getServiceUuid())) {
      return false;
    }

    getBuilderForWrite()
        .clearServiceUuid()
        .setLastSeenServiceUuid(serviceUuid)
        .setDeregisteredAtMs(timestampMs);
    return true;
  }

  void clearLastSeenLocation() {
    assert !getContent().getLastSeenDeviceLocationBytes().isEmpty();
    getBuilderForWrite().clearLastSeenDeviceLocation();
  }

  void clearContentTimestamps() {
    if (!hasAvailabilityWindow()) {
      return;
    }

    getBuilderForWrite().clearLastContentAvailableMs().clearLastContentUnavailableMs();
  }

  void updateAvailability(boolean deviceAvailable, boolean serviceAvailable) {
    // check if content is available.
    final boolean contentAvailable = deviceAvailable && isUsable();
    final long lastSeenMs = getLastSeenTimestampMs();

    // update device or service last available timestamp.
    if (contentAvailable) {
      assert lastSeenMs > 0
          : "Device last seen timestamp is not set, despite the device being "
              + "considered available.";
      TimeSource.updateLastAvailable(descriptors, lastSeenMs);
    }

    // The timestamp source is updated even when the service is unavailable; only the content
    // markers depend on the service.
    if (!serviceAvailable) {
      return;
    }

    if (contentAvailable) {
      // mark content available unless it is currently awaiting catch-up.
      markContentAvailableIfNeeded(lastSeenMs);
    } else {
      // mark content as unavailable with the timestamp after the device or service timestamp.
      setContentUnavailableMs(lastSeenMs + 1);
    }
  }

  /**
   * Advances the content availability marker if the content has an availability window.
   *
   * @param timestampMicros the timestamp for the marker.
   */
  public void markContentAvailable(long timestampMicros) {
    if (!hasAvailabilityWindow()) {
      return;
    }
    setContentAvailableMs(timestampMicros);
  }

  /**
   * Marks the content as available unless it is currently unavailable, i.e. a catch-up
   * candidate.
   *
   * @param timestampMicros the timestamp to mark content available.
   */
  void markContentAvailableIfNeeded(long timestampMicros) {
    // An unavailable entry keeps its unavailability until setContentAvailableMs gets a later
    // timestamp.
    if (isUnavailable()) {
      return;
    }
    setContentAvailableMs(timestampMicros);
  }

  /**
   * Updates the content's last availability timestamp. Afterwards the content is not a catch-up
   * candidate.
   *
   * @param timestampMicros the content timestamp, i.e. when was it available.
   */
  void setContentAvailableMs(long timestampMicros) {
    assert timestampMicros > 0 : "invalid content availability timestamp 0";
    // Never move the availability marker backwards.
    if (getLastContentAvailableMs() >= timestampMicros) {
      return;
    }
    // Keep a later or equal unavailability timestamp in place.
    if (getLastContentUnavailableMs() >= timestampMicros) {
      return;
    }
    assert timestampMicros > 0;
    getBuilderForWrite().setLastContentAvailableMs(timestampMicros);
    assert !isUnavailable() : "content should not be a catch-up candidate: " + getContent();
  }

  /**
   * Sets the unavailablity time of the content.
   *
   * @param timestampMicros Marks device as unavailable at the timestamp.
   */
  void setContentUnavailableMs(long timestampMicros) {
    assert timestampMicros > 0 : "invalid content unavailability timestamp 0";
    // The content is already marked as unavailable.
    if (getLastContentAvailableMs() < getLastContentUnavailableMs()) {
      assert isUnavailable() || getLastContentAvailableMs() == 0;
      return;
    }
    if (getLastContentUnavailableMs() >= timestampMicros) {
      return;
    }
    if (getLastContentAvailableMs() >= timestampMicros) {
      return;
    }
    assert timestampMicros > 0;
    Logging.logMessage(
        Logging.LEVEL_INFO,
        this,
        "Device or service %s of device Id %d is unavailable" + " since %s",
        getContentType(),
        deviceId,
        IsoTimestamp.getIsoTimestampWithSeconds(timestampMicros));
    getBuilderForWrite().setLastContentUnavailableMs(timestampMicros);
    assert getLastContentAvailableMs() == 0 || isUnavailable()
        : "content should be a catch-up candidate: " + getContent();
  }

  /**
   * The builder is dropped but hasPendingChanges stays true through the deleted flag. A second
   * call trips the assertion.
   */
  void markDeleted() {
    assert !deleted;
    deleted = true;
    contentBuilder = null;
  }

  boolean hasPendingChanges() {
    return contentBuilder != null || deleted;
  }

  /**
   * Deleted entries are left out. Unmodified entries reuse the original message, and modified ones
   * add the builder's current state.
   */
  void addContentTo(DIRDATAMODEL$StorageDevice$Builder deviceBuilder) {
    if (deleted) {
      return;
    } else if (contentBuilder == null) {
      deviceBuilder.addContent(content);
    } else {
      deviceBuilder.addContent(contentBuilder);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected DIRDATAMODEL$DeviceContentOrBuilder getContent() {
    if (contentBuilder == null) {
      return content;
    }
    return contentBuilder;
  }

  /**
   * Copy-on-write: the original message is never changed. The first write copies it, and later
   * reads see the builder.
   */
  protected DIRDATAMODEL$DeviceContent$Builder getBuilderForWrite() {
    if (contentBuilder == null) {
      contentBuilder = content.toBuilder();
    }
    return contentBuilder;
  }
}

package com.peldavik.d.model;

import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$TrimDeviceMethod;
import com.peldavik.proto.DIRDATAMODEL$StorageDeviceOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Builder;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$OwnerType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A device storing the state of a storage device. DeviceEditor is an in-memory representation of
 * devices stored in the registry database. It is based on {@link AbstractDevice} and provides some
 * additional functionality such as the ability to update the device state or to reflect updates
 * received from the devices.
 */
public class DeviceEditor extends AbstractDevice {

  private final DIRDATAMODEL$StorageDevice storageDevice;

  private DIRDATAMODEL$StorageDevice$Builder builder;

  /** Device content entries. */
  protected final EnumMap<DIRDATAMODEL$DeviceContent$ContentType, DeviceContentEntry> contentsByType;

  /** Flag which is set to signal changes in the device state. */
  private boolean changed;

  private static final Set<DIRDATAMODEL$StorageDevice$Status> TERMINAL_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED, DIRDATAMODEL$StorageDevice$Status.OFFLINE, DIRDATAMODEL$StorageDevice$Status.REGENERATE));

  /** Used when loading the state of an existing device from the backend database. */
  DeviceEditor(DeviceSnapshot snapshot, DIRDATAMODEL$StorageDevice storageDevice) {
    super(snapshot);
    this.storageDevice = storageDevice;
    this.contentsByType = new EnumMap<>(DIRDATAMODEL$DeviceContent$ContentType.class);
  }

  /** Constructs a new device with the given {@code deviceId}. */
  DeviceEditor(DeviceSnapshot snapshot, long deviceId) {
    super(snapshot);
    this.storageDevice = null;
    this.builder = DIRDATAMODEL$StorageDevice.newBuilder().setDeviceId(deviceId);
    // A new device is reported as changed and already has a builder, so the null storageDevice is
    // never copied.
    this.changed = true;
    this.contentsByType = new EnumMap<>(DIRDATAMODEL$DeviceContent$ContentType.class);
  }

  void addContent(DeviceContentEntry content) {
    assert !this.contentsByType.containsKey(content.getContentType());
    this.contentsByType.put(content.getContentType(), content);
  }

  /**
   * @param status Initial storage device status
   * @param deviceModel Device model.
   * @param deviceSerialNumber Device serial number.
   * @param fsUuid Filesystem UUID. May be an empty string.
   * @param createdTimestampMs Initial cleanup and fstrim timestamp.
   * @param tags Device tags.
   * @param createdByRpcRequestId The RPC request which created the device.
   */
  public void setup(
      DIRDATAMODEL$StorageDevice$Status status,
      String deviceModel,
      String deviceSerialNumber,
      String fsUuid,
      long createdTimestampMs,
      Collection<String> tags,
      long createdByRpcRequestId) {
    // Only valid for a device built with the id constructor. An empty fsUuid leaves the field
    // unset.
    assert storageDevice == null : "Setup is only supported for newly created devices.";
    builder
        .setDeviceStatus(status)
        .setLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus.OFF)
        .setDeviceModel(deviceModel)
        .setDeviceSerialNumber(deviceSerialNumber)
        .setMountState(DIRDATAMODEL$StorageDevice$MountState.MOUNTED)
        .setLastCleanupMs(createdTimestampMs)
        .setLastFstrimMs(createdTimestampMs)
        .addAllTags(tags)
        .setCreatedByRpcRequestId(createdByRpcRequestId);
    if (!fsUuid.isEmpty()) {
      builder.setFsUuid(fsUuid);
    }
  }

  /**
   * Returns the content entry for the specified {@code contentType}.
   *
   * @param contentType The requested content type.
   * @return The content entry or {@code null} if it doesn't exist.
   */
  @Override
  public DeviceContentEntry getContent(DIRDATAMODEL$DeviceContent$ContentType contentType) {
    return contentsByType.get(contentType);
  }

  /**
   * Returns an unmodifiable collection of device contents.
   *
   * @return the device content entries.
   */
  @Override
  public Collection<DeviceContentEntry> getContents() {
    return Collections.unmodifiableCollection(contentsByType.values());
  }

  /** Returns all volume databases stored on this device. */
  @Override
  public Collection<Volume> getVolumeDatabases() {
    return Collections.unmodifiableCollection(volumeDatabases.values());
  }

  public void setLastCleanupTimeMs(long timestampMs) {
    // Cleanup and fstrim times only move forward; older or equal values are ignored.
    if (timestampMs <= this.getLastCleanupTimeMs()) {
      return;
    }
    getBuilderForWrite(/* updateFlag= */ false).setLastCleanupMs(timestampMs);
  }

  public void setLastFstrimMs(long timestampMs) {
    if (timestampMs <= this.getLastFstrimMs()) {
      return;
    }
    getBuilderForWrite(/* updateFlag= */ false).setLastFstrimMs(timestampMs);
  }

  public void setTags(Collection<String> tags) {
    getBuilderForWrite(/* updateFlag= */ true).clearTags().addAllTags(tags);
  }

  /**
   * Stores {@code status} in the storage device entry if status was changed.
   *
   * @param status The new device status.
   * @param deviceModeChangeOwner The service that issued the device mode update.
   * @return {@code true} if the device status was changed or {@code false} otherwise.
   */
  public boolean setDeviceStatus(
      DIRDATAMODEL$StorageDevice$Status status, DIRDATAMODEL$StorageDevice$OwnerType deviceModeChangeOwner) {
    if (getDeviceStatus() == status && getLatestModeChangeOwner() == deviceModeChangeOwner) {
      return false;
    }

    // Entering a terminal status marks all contents unavailable now. Leaving one marks usable
    // contents available now, unless they are currently unavailable.
    if (!TERMINAL_STATUSES.contains(getDeviceStatus()) && TERMINAL_STATUSES.contains(status)) {
      markContentUnavailableSince(/* timestampSeconds= */ TimeSync.getMicros());
    }
    if (TERMINAL_STATUSES.contains(getDeviceStatus()) && !TERMINAL_STATUSES.contains(status)) {
      markContentUnavailable(/* timestampSeconds= */ TimeSync.getMicros());
    }

    DIRDATAMODEL$StorageDevice$Builder builderForWrite =
        getBuilderForWrite(/* updateFlag= */ true).setDeviceStatus(status);
    // A null owner leaves the previously recorded owner in place.
    if (deviceModeChangeOwner != null) {
      builderForWrite.setLatestDeviceModeChangeOwner(deviceModeChangeOwner);
    }
    return true;
  }

  public void setDeviceEmptySinceMs(long timestampSeconds) {
    if (timestampSeconds == getDeviceEmptySinceMs()) {
      return;
    }
    // Zero or a negative value clears the field instead of storing it.
    if (timestampSeconds > 0) {
      getBuilderForWrite(/* updateFlag= */ false).setDeviceEmptySinceMs(timestampSeconds);
    } else {
      getBuilderForWrite(/* updateFlag= */ false).clearDeviceEmptySinceMs();
    }
  }

  public boolean setDeviceHealth(DIRDATAMODEL$StorageDevice$DeviceHealth health) {
    if (getDeviceHealth().equals(health)) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true).setDeviceHealth(health);
    return true;
  }

  public boolean setDeviceHealthMetricSample(DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample latestMetricSample) {
    DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample deviceHealthMetricSample = getDeviceHealthMetricSample();
    if (deviceHealthMetricSample != null && deviceHealthMetricSample.equals(latestMetricSample)) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true).setDeviceHealthMetricSample(latestMetricSample);
    return true;
  }

  public boolean setLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus status) {
    if (getLedStatus() == status) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true).setLedStatus(status);
    return true;
  }

  public boolean setLabel(String label) {
    if (label.equals(getLabel())) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true).setDeviceLabel(label);
    return true;
  }

  public boolean setMountState(DIRDATAMODEL$StorageDevice$MountState mountState) {
    if (mountState == getMountState()) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true).setMountState(mountState);
    return true;
  }

  public boolean setFilesystemCheckBeforeMount(
      DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount filesystemCheckBeforeMount) {
    if (filesystemCheckBeforeMount == getFilesystemCheckBeforeMount()) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true)
        .setFilesystemCheckBeforeMount(filesystemCheckBeforeMount);
    return true;
  }

  public boolean setTrimDeviceMethod(DIRDATAMODEL$StorageDevice$TrimDeviceMethod trimDeviceMethod) {
    if (trimDeviceMethod == getTrimDeviceMethod()) {
      return false;
    }
    getBuilderForWrite(/* updateFlag= */ true).setTrimDeviceMethod(trimDeviceMethod);
    return true;
  }

  public void setDetectedDiskType(DIRDATAMODEL$StorageDevice$HardwareType type) {
    if (type == getDetectedDiskType()) {
      return;
    }
    getBuilderForWrite(/* updateFlag= */ true).setDetectedDiskType(type);
  }

  public void setDeviceCapacity(long capacity) {
    if (capacity == getStorageDevice().getDeviceCapacity()) {
      return;
    }
    getBuilderForWrite(/* updateFlag= */ true).setDeviceCapacity(capacity);
  }

  public void setFsUuid(String fsUuid) {
    // An empty value is ignored, so this method cannot clear an existing filesystem UUID.
    if (fsUuid.isEmpty() || fsUuid.equals(getStorageDevice().getFsUuid())) {
      return;
    }
    getBuilderForWrite(/* updateFlag= */ true).setFsUuid(fsUuid);
  }

  /**
   * Updates the availability of all content entries and, unless the device is in a terminal
   * state, the device's last availability timestamp.
   *
   * @param isContentUpdate {@code true} if the content availability markers should be updated as
   *     well.
   */
  public void updateAvailability(boolean isContentUpdate) {
    final boolean terminalState = TERMINAL_STATUSES.contains(getDeviceStatus());
    long deviceTimestampSinceAllContentsServedUs = 0;
    for (DeviceContentEntry content : contentsByType.values()) {
      content.updateAvailability(/* deviceAvailable= */ !terminalState, isContentUpdate);
      // The device timestamp is the latest last-seen time of any content. For example, contents at
      // 100 and 250 give 250, which is stored only if it is later than the current value. Contents
      // are still updated in a terminal state, with deviceAvailable false.
      deviceTimestampSinceAllContentsServedUs =
          Math.max(deviceTimestampSinceAllContentsServedUs, content.getLastSeenTimestampMs());
    }
    if (!terminalState && deviceTimestampSinceAllContentsServedUs > 0) {
      setLastDeviceAvailableMs(deviceTimestampSinceAllContentsServedUs);
    }
  }

  /**
   * Deletes the content availability markers of all contents.
   */
  public void clearContentTimestamps() {
    for (DeviceContentEntry content : contentsByType.values()) {
      content.clearContentTimestamps();
    }
  }

  /** Adds an empty service-device-content entry for the specified content type. */
  public boolean addContentType(DIRDATAMODEL$DeviceContent$ContentType contentType) {
    if (contentsByType.containsKey(contentType)) {
      return false;
    }

    this.changed = true;
    contentsByType.put(contentType, new DeviceContentEntry(getDeviceId(), contentType));
    return true;
  }

  /**
   * Marks the service-device-content entry for the specified content type as deleted.
   */
  public boolean removeContent(DIRDATAMODEL$DeviceContent$ContentType contentType) {
    DeviceContentEntry content = contentsByType.get(contentType);
    if (content == null) {
      return false;
    }
    this.changed = true;
    // The entry stays in the map and getContent still returns it; it is only left out when the
    // device is built.
    content.markDeleted();
    return true;
  }

  /**
   * Updates the service UUID, the service name, the device location and the mount path for the
   * content.
   */
  public void updateContentService(
      DIRDATAMODEL$DeviceContent$ContentType contentType,
      String serviceUuid,
      String lastSeenServiceName,
      String lastSeenDeviceLocation,
      String lastSeenMountPath) {
    final DeviceContentEntry content = contentsByType.get(contentType);
    if (content == null) {
      this.changed = true;
      DeviceContentEntry newContent = new DeviceContentEntry(getDeviceId(), contentType);
      contentsByType.put(contentType, newContent);
    } else {
      // Mark content as unavailable.
      content.setContentUnavailableMs(/* timestampSeconds= */ TimeSync.getMicros());
    }
    // The non-short-circuit | makes updateServiceInfo run even when changed is already true.
    this.changed =
        changed
            | contentsByType
                .get(contentType)
                .updateServiceInfo(
                    serviceUuid, lastSeenServiceName, lastSeenDeviceLocation, lastSeenMountPath);
  }

  /**
   * Removes the specified {@code serviceUuid} from all the device contents, save the service UUID
   * and last known information.
   */
  public void deregisterService(String serviceUuid) {
    long deregisteredAtMs = TimeSync.getMicros();
    for (DeviceContentEntry content : contentsByType.values()) {
      // |= keeps earlier changes and still calls deregisterService on every entry.
      changed |= content.deregisterService(serviceUuid, deregisteredAtMs);
    }
  }

  /** Removes the specified {@code serviceUuid} from the provided {@code contentType}. */
  public void deregisterContentService(DIRDATAMODEL$DeviceContent$ContentType contentType, String serviceUuid) {
    DeviceContentEntry content = contentsByType.get(contentType);
    if (content == null) {
      return;
    }
    changed |= content.deregisterService(serviceUuid, TimeSync.getMicros());
  }

  /**
   * Clears the device's last location for this content.
   *
   * @param contentType Type of content.
   */
  public void clearContentLocation(DIRDATAMODEL$DeviceContent$ContentType contentType) {
    // The content type must have an entry. Otherwise get returns null and this throws
    // NullPointerException.
    contentsByType.get(contentType).clearLastSeenLocation();
  }

  /** Returns {@code true} if the device snapshot needs an update in the registry database. */
  public boolean hasPendingChanges() {
    if (builder != null) {
      return true;
    }

    for (DeviceContentEntry content : contentsByType.values()) {
      if (content.hasPendingChanges()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Consumes and returns the current list update notification state.
   *
   * @return whether the device state was updated since the last call to this method.
   */
  public boolean consumeChanged() {
    // consumeChanged must be called before buildDevice, which asserts the flag was reset.
    assert hasPendingChanges() : "Query before serializeUpdate()";
    boolean previousChanged = changed;
    changed = false;
    return previousChanged;
  }

  /** Whether the editor has anything to store. */
  public boolean hasDevice() {
    return hasPendingChanges();
  }

  /** Whether the stored change is to be announced; see {@link #consumeChanged}. */
  public boolean shouldNotify() {
    return consumeChanged();
  }

  public DIRDATAMODEL$StorageDevice build() {
    return buildDevice();
  }

  /** Builds the storage device considering all modifications. */
  public DIRDATAMODEL$StorageDevice buildDevice() {
    assert !changed : "deviceChangeNotificationEvent not evaluated and reset";

    // With no builder, only content entries changed, so the device is copied here without its
    // contents.
    if (builder == null) {
      assert hasPendingChanges() : "The update flag has not been set.";
      builder = storageDevice.toBuilder().clearContent();
    }

    for (DeviceContentEntry content : contentsByType.values()) {
      content.addContentTo(builder);
    }

    return builder.build();
  }

  /**
   * Returns an iterator on the content entries.
   *
   * @return the iterator on the device service-device-content entries.
   */
  Iterator<DeviceContentEntry> contentIterator() {
    return contentsByType.values().iterator();
  }

  @Override
  protected DIRDATAMODEL$StorageDeviceOrBuilder getStorageDevice() {
    return builder == null ? storageDevice : builder;
  }

  /**
   * Marks all usable contents as available at the specified timestamp unless they are currently
   * unavailable.
   *
   * @param timestampSeconds the content timestamp, i.e. when was it available.
   */
  private void markContentUnavailable(long timestampSeconds) {
    for (DeviceContentEntry content : contentsByType.values()) {
      if (content.isUsable()) {
        content.markContentAvailableIfNeeded(timestampSeconds);
      }
    }
  }

  /**
   * Sets the unavailablity time of all contents.
   *
   * @param timestampSeconds Time at which the device and contents went offline.
   */
  private void markContentUnavailableSince(long timestampSeconds) {

    for (DeviceContentEntry serviceContent : contentsByType.values()) {
      serviceContent.setContentUnavailableMs(timestampSeconds);
    }
  }

  /**
   * Marks the device as available at the specified timestamp.
   *
   * @param timestampSeconds the timestamp at which the device was available.
   */
  private void setLastDeviceAvailableMs(long timestampSeconds) {
    if (timestampSeconds <= this.getLastDeviceAvailableMs()) {
      return;
    }
    getBuilderForWrite(/* updateFlag= */ false).setLastDeviceAvailableMs(timestampSeconds);
  }

  /**
   * The first write copies the stored device without its contents; buildDevice adds them back from
   * the entries. Writes with updateFlag false, such as timestamps, persist without raising the
   * change notification.
   */
  private DIRDATAMODEL$StorageDevice$Builder getBuilderForWrite(boolean updateFlag) {
    this.changed |= updateFlag;

    if (builder == null) {
      builder = storageDevice.toBuilder().clearContent();
    }

    return builder;
  }

  /** The content's location is taken over by another device. */
  public void deregisterContent(DIRDATAMODEL$DeviceContent$ContentType contentType) {
    clearContentLocation(contentType);
  }

  /** Takes the settings given (the LED status, when set). */
  public void applyDefaults(DIRDATAMODEL$StorageDevice defaults) {
    if (defaults.hasLedStatus()) {
      setLedStatus(defaults.getLedStatus());
    }
  }
}

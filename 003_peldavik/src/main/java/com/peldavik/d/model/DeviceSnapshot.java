package com.peldavik.d.model;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Snapshot of a disk existing in the registry database. Do not mutate information stored in this
 * class but use {@link DeviceEditor} instead.
 */
public class DeviceSnapshot extends AbstractDevice {

  /**
   * Volatile because update() replaces it under the lock while getStorageDevice() reads it without
   * one.
   */
  private volatile DIRDATAMODEL$StorageDevice storageDevice;

  /** Device content entries. */
  protected final EnumMap<DIRDATAMODEL$DeviceContent$ContentType, ServiceDeviceContent> contentsByType;

  /** Device version in the registry database. */
  private LogSequenceNumber version;

  /** Constructs a {@link DeviceSnapshot}. */
  DeviceSnapshot(
      DIRDATAMODEL$StorageDevice storageDevice,
      DeviceIdResolver deviceIdResolver,
      VolumeIndex volumeIndex,
      RegistryDatabase registryDatabase,
      LogSequenceNumber version) {
    super(
        deviceIdResolver,
        volumeIndex,
        registryDatabase,
        DeviceIdResolver.toDeviceIdKey(storageDevice.getDeviceId()));
    this.storageDevice = storageDevice;
    this.version = version;

    // Create service-device-content entries from the raw content entries read from the registry
    // database.
    this.contentsByType = new EnumMap<>(DIRDATAMODEL$DeviceContent$ContentType.class);
    // Each content type may appear once. A duplicate trips the assertion in addContent, or the
    // later entry replaces the earlier one when assertions are off.
    for (DIRDATAMODEL$DeviceContent rawContent : storageDevice.getContentList()) {
      if (!DeviceContentInfo.isSupportedType(rawContent.getContentType())) {
        continue; // Skip unsupported content types.
      }

      addContent(new ServiceDeviceContent(getDeviceId(), rawContent));
    }

    refreshVolumeCount();
  }

  /**
   * Returns the storage device.
   *
   * @return the storage device.
   */
  @Override
  protected DIRDATAMODEL$StorageDevice getStorageDevice() {
    return storageDevice;
  }

  @Override
  public Collection<Volume> getVolumeDatabases() {
    return Collections.unmodifiableCollection(volumeDatabases.values());
  }

  void addContent(ServiceDeviceContent content) {
    assert !this.contentsByType.containsKey(content.getContentType());
    this.contentsByType.put(content.getContentType(), content);
  }

  void addVolume(VolumeUpdateContext volume) {
    assert !volumeDatabases.containsKey(volume.getUuid())
            || volumeDatabases.get(volume.getUuid()) == volume
        : "volume to add " + volume + " != " + volumeDatabases.get(volume.getUuid());
    // On first insert the empty map is replaced by a ConcurrentSkipListMap ordered by volume UUID.
    // The check is repeated under the lock so concurrent callers create it only once.
    if (!(volumeDatabases instanceof ConcurrentSkipListMap)) {
      synchronized (this) {
        if (!(volumeDatabases instanceof ConcurrentSkipListMap)) {
          volumeDatabases = new ConcurrentSkipListMap<>();
        }
      }
    }
    volumeDatabases.put(volume.getUuid(), volume);
  }

  void removeVolume(String volumeUuid) {
    volumeDatabases.remove(volumeUuid);
  }

  @Override
  public ServiceDeviceContent getContent(DIRDATAMODEL$DeviceContent$ContentType contentType) {
    return contentsByType.get(contentType);
  }

  @Override
  public Collection<ServiceDeviceContent> getContents() {
    return Collections.unmodifiableCollection(contentsByType.values());
  }

  Iterator<ServiceDeviceContent> contentIterator() {
    return contentsByType.values().iterator();
  }

  void addTask(PersistentTaskImpl task) {
    assert subtaskTypes.contains(task.getTaskType()) || !task.isTopLevelTask()
        : "Only subtasks may be associated with device " + this + " - " + task;
    tasks.addTask(task);
  }

  void addEvent(TaskId taskId) {
    tasks.remove(taskId);
  }

  /** Updates this device snapshot from the data in the registry database. */
  synchronized boolean update(LogSequenceNumber version, DIRDATAMODEL$StorageDevice storageDevice) {
    assert this.getDeviceId() == storageDevice.getDeviceId() : "id must not change";

    if (isNewerThan(version)) {
      return false;
    }

    // Only the version and the raw device change here. The content entries built in the
    // constructor stay as they were.
    this.version = version;
    this.storageDevice = storageDevice;
    return true;
  }

  /**
   * Returns {@code true} if this device snapshot is newer than a different one with the specified
   * {@code version}.
   */
  private synchronized boolean isNewerThan(LogSequenceNumber version) {
    // Snapshots without a version are never considered newer, so they can be replaced.
    return this.version != null && (version == null || this.version.compareTo(version) >= 0);
  }
}

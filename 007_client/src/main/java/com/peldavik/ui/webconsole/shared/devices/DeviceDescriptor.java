/*
 * Serializable snapshot of one cluster device, filled field by field through the nested Builder
 * and then only read through getters. The enums list the grouping modes, hardware kinds and device
 * states a descriptor can carry. Raw error counts stay private and are exposed only as booleans
 * that test for a count above zero. The optional life-left percentage is reduced to one expiry
 * flag by comparing it with a fixed threshold.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A device of the cluster as the devices screen shows it.
 */
public class DeviceDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Below this share of life left (percent) a device counts as expiring. */
  private static final long LIFETIME_WARNING_PERCENT = 20;

  /** How the devices screen groups devices. */
  public enum DeviceGroupType {
    NONE,
    NONE_HIDE_DECOMMISSIONED,
    SERVER,
    STATUS,
    TAG_GROUP,
    MEDIA_TYPE_NO_DECOMMISSIONED
  }

  public enum DeviceHardwareType {
    UNKNOWN,
    ROTATING_DISK,
    SOLID_STATE_DISK,
    SHINGLED_DISK,
    SOLID_STATE_DISK_NVME
  }

  public enum DeviceStatus {
    ONLINE,
    OFFLINE,
    DRAIN,
    DECOMMISSIONED,
    REGENERATE
  }

  private String deviceId;
  private String hostName;
  private DeviceHardwareType deviceType;
  private DeviceStatus status;
  /**
   * Both lists start empty rather than null, so addContent and the getters work on a descriptor
   * with no content or tags.
   */
  private List<DeviceContent> deviceContentList = new ArrayList<>();
  private List<String> tags = new ArrayList<>();
  private boolean registered;
  private boolean primaryDevice;
  private boolean defective;
  private boolean unformattedDevice;
  private boolean empty;
  private long totalSpaceInBytes;
  private long usedSpaceInBytes;
  private long fileCount;
  private long volumeDatabaseCount;
  private long registryDatabaseCount;
  private long ioErrorCount;
  private long crcErrorCount;
  private long smartErrorCount;
  /**
   * Boxed so that null can mean no value was reported; getLifetimeExpires then answers false.
   */
  private Long lifeLeftPercent;
  private double currentUtilization;

  public static class Builder {
    /**
     * There is one instance per builder: every setter writes into it directly and build hands out
     * that same object. Setters called after build therefore change the descriptor already
     * returned, and two calls to build return the same object.
     */
    private final DeviceDescriptor d = new DeviceDescriptor();

    public Builder deviceId(String id) { d.deviceId = id; return this; }
    public Builder hostName(String host) { d.hostName = host; return this; }
    public Builder deviceType(DeviceHardwareType type) { d.deviceType = type; return this; }
    public Builder status(DeviceStatus status) { d.status = status; return this; }
    /**
     * Appends one entry per call; duplicates are kept.
     */
    public Builder addContent(DeviceContent content) { d.deviceContentList.add(content); return this; }
    /**
     * Copies the given list, so later changes to the caller's list do not show here; a null list
     * throws NullPointerException.
     */
    public Builder tags(List<String> tags) { d.tags = new ArrayList<>(tags); return this; }
    public Builder registered(boolean registered) { d.registered = registered; return this; }
    public Builder primaryDevice(boolean primary) { d.primaryDevice = primary; return this; }
    public Builder defective(boolean defective) { d.defective = defective; return this; }
    public Builder unformatted(boolean unformatted) { d.unformattedDevice = unformatted; return this; }
    public Builder empty(boolean empty) { d.empty = empty; return this; }
    /**
     * Takes used first and then total, the reverse of the field order.
     */
    public Builder space(long used, long total) { d.usedSpaceInBytes = used; d.totalSpaceInBytes = total; return this; }
    public Builder fileCount(long count) { d.fileCount = count; return this; }
    public Builder volumeDatabaseCount(long count) { d.volumeDatabaseCount = count; return this; }
    public Builder registryDatabaseCount(long count) { d.registryDatabaseCount = count; return this; }
    public Builder errorCounts(long io, long crc, long smart) {
      d.ioErrorCount = io; d.crcErrorCount = crc; d.smartErrorCount = smart; return this;
    }
    public Builder lifeLeftPercent(Long percent) { d.lifeLeftPercent = percent; return this; }
    public Builder currentUtilization(double percent) { d.currentUtilization = percent; return this; }

    public DeviceDescriptor build() {
      return d;
    }
  }

  /**
   * Private, so descriptors can only come from the Builder.
   */
  private DeviceDescriptor() {
  }

  public String getDeviceId() { return deviceId; }
  public String getHostName() { return hostName; }
  public DeviceHardwareType getDeviceType() { return deviceType; }
  public DeviceStatus getStatus() { return status; }
  /**
   * Returns the internal list itself, not a copy.
   */
  public List<DeviceContent> getDeviceContentList() { return deviceContentList; }
  public List<String> getTags() { return tags; }
  public boolean isRegistered() { return registered; }
  public boolean isPrimaryDevice() { return primaryDevice; }
  public boolean isDefective() { return defective; }
  public boolean isUnformattedDevice() { return unformattedDevice; }
  public boolean isEmpty() { return empty; }
  public long getTotalSpaceInBytes() { return totalSpaceInBytes; }
  public long getUsedSpaceInBytes() { return usedSpaceInBytes; }
  public long getFileCount() { return fileCount; }
  public long getVolumeDatabaseCount() { return volumeDatabaseCount; }
  public long getRegistryDatabaseCount() { return registryDatabaseCount; }
  /**
   * Each error check is count > 0, so a negative count reads as no error.
   */
  public boolean hasIOError() { return ioErrorCount > 0; }
  public boolean hasCrcError() { return crcErrorCount > 0; }
  public boolean hasSmartError() { return smartErrorCount > 0; }
  /** Utilization in percent (0..100). */
  public double getCurrentUtilization() { return currentUtilization; }

  /** True when the device reports less than 20% of its life left. */
  public boolean getLifetimeExpires() {
    // Example: 15 gives true, while 20 or null gives false; the null check runs first, so the
    // unboxing never meets null.
    return lifeLeftPercent != null && lifeLeftPercent < LIFETIME_WARNING_PERCENT;
  }
}

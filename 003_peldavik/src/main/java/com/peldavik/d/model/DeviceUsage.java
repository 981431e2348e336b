/*
 * Accumulates capacity and usage across devices into totals, the lowest and highest per-device
 * used fraction and the largest capacity, then renders them as a one-line summary; each device is
 * added through addDevice after construction.
 */
package com.peldavik.d.model;

import com.peldavik.util.DurationFormat;

public class DeviceUsage {
  public int deviceCount;
  public long totalCapacity;
  public long usedCapacity;
  public float minUsage;
  public float maxUsage = 0.0f;
  /**
   * The capacity of the largest device in bytes.
   */
  public long largestDeviceCapacity;

  DeviceUsage() {
    minUsage = 1;
    // Starting at the smallest long lets the first added device's capacity always replace it.
    largestDeviceCapacity = Long.MIN_VALUE;
  }

  final void addDevice(AbstractDevice device) {
    long usedBytes = device.getUsedBytes();
    deviceCount++;
    totalCapacity += device.getCapacityBytes();
    usedCapacity += usedBytes;
    // A per-device fraction, e.g. 30 used of 120 bytes gives 0.25.
    float usedNow = ((float) usedBytes / device.getCapacityBytes());
    maxUsage = Math.max(usedNow, maxUsage);
    minUsage = Math.min(usedNow, minUsage);
    largestDeviceCapacity = Math.max(device.getCapacityBytes(), largestDeviceCapacity);
  }

  @Override
  public String toString() {
    // The int casts truncate percentages, so a fraction of 0.999 prints as 99%.
    return String.format(
        "%d devices, %s capacity, %s (%d%%) used, min usage %d%%, max usage %d%%, largest device %s",
        deviceCount,
        DurationFormat.formatBytes(totalCapacity),
        DurationFormat.formatBytes(usedCapacity),
        (int) (100.0 * usedCapacity / totalCapacity),
        (int) (100.0 * minUsage),
        (int) (100.0 * maxUsage),
        DurationFormat.formatBytes(largestDeviceCapacity));
  }
}

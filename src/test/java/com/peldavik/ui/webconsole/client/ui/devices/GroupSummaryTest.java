/*
 * Feeds DeviceDescriptors from the device helper into GroupSummary.updateSummary and checks the
 * counters and usage figures it builds up. Every helper device is registered and carries one data
 * and one metadata content with the same availability flag. Usage is used over total, for example
 * 250/1000 gives 0.25.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceHardwareType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import org.junit.jupiter.api.Test;

class GroupSummaryTest {

  private static DeviceDescriptor device(String id, DeviceHardwareType type, DeviceStatus status,
      long used, long total, boolean available) {
    return new DeviceDescriptor.Builder().deviceId(id).deviceType(type).status(status)
        .space(used, total).registered(true)
        .addContent(new DeviceContent(DeviceContent.ContentType.DATA_DEVICE, "s", available))
        .addContent(new DeviceContent(DeviceContent.ContentType.METADATA_DEVICE, "s", available))
        .build();
  }

  @Test
  void countsDevicesOfAServerGroup() {
    GroupSummary summary = new GroupSummary();
    summary.updateSummary(device("1", DeviceHardwareType.SOLID_STATE_DISK_NVME,
        DeviceStatus.ONLINE, 250, 1000, true), true);
    summary.updateSummary(device("2", DeviceHardwareType.ROTATING_DISK, DeviceStatus.ONLINE,
        750, 1000, true), true);
    // offline and full: counted as full and offline, left out of min/max usage
    summary.updateSummary(device("3", DeviceHardwareType.SOLID_STATE_DISK,
        DeviceStatus.OFFLINE, 1000, 1000, false), true);
    // A null device is skipped: three ids remain and no counter moves.
    summary.updateSummary(null, true);

    assertEquals(3, summary.getDeviceIds().size());
    // The NVMe device also counts as an SSD. So the SSD counter is 2 while the NVMe counter is 1.
    assertEquals(2, summary.getSsdCounter());
    assertEquals(1, summary.getNvmeCounter());
    assertEquals(1, summary.getRotatingDiskCounter());
    assertEquals(2, summary.getOnlineCounter());
    assertEquals(1, summary.getOfflineCounter());
    // two unavailable contents of one device count once
    assertEquals(1, summary.getUnavailableCounter());
    assertEquals(1, summary.getFullDeviceCounter());
    // The two online devices give 250/1000 = 0.25 and 750/1000 = 0.75. The full offline device's
    // 1.0 is left out, so it does not become the maximum.
    assertEquals(0.25f, summary.getMinUsage());
    assertEquals(0.75f, summary.getMaxUsage());
    // Byte totals include the offline device: 250 + 750 + 1000 = 2000 used and 3 × 1000 = 3000
    // capacity.
    assertEquals(2000, summary.getTotalUsageBytes());
    assertEquals(3000, summary.getTotalCapacityBytes());
    // One unavailable device makes the group's data type unavailable. It stays registered because
    // every device is registered.
    assertEquals(false, summary.getDataType().isAvailable());
    assertEquals(true, summary.getDataType().isRegistered());
  }

  @Test
  void anIdleFirstDeviceKeepsTheMinimumUsage() {
    GroupSummary summary = new GroupSummary();
    summary.updateSummary(device("1", DeviceHardwareType.SOLID_STATE_DISK, DeviceStatus.ONLINE,
        0, 1000, true), true);
    summary.updateSummary(device("2", DeviceHardwareType.SOLID_STATE_DISK, DeviceStatus.ONLINE,
        750, 1000, true), true);
    // Usage 0 from the first device must stay the minimum when a 0.75 device follows. Zero has to
    // count as a real value, not as "not set yet".
    assertEquals(0f, summary.getMinUsage());
  }
}

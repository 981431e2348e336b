/*
 * Accumulates statistics over a group of devices. Each updateSummary call folds one
 * DeviceDescriptor into hardware-type, status, warning, full and unformatted counters, byte
 * totals, per-content-type worst-case states, and running minimum and maximum usage and
 * utilization. Nothing is ever reset, so an instance is built over one group's devices and then
 * read through the getters. Minimums use a set flag because the fields start at zero. Maximums
 * start at zero, which fits the 0.0–1.0 scale of the values fed in.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.utils.Percent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import java.util.List;

public class GroupSummary {

    /** Aggregated states for device types */
    public static class DeviceTypeState {
        /** true if any device is a primary device */
        private boolean isPrimary;

        /** false if any device is not registered */
        private boolean isRegistered;

        /** false if any device content is not available */
        private boolean isAvailable;

        /** true if any device has a counter greater than zero */
        private boolean hasCounter;


        /**
         * Only GroupSummary creates these states, and it calls initGreenState on each one straight
         * after construction.
         */
        private DeviceTypeState() {
        }

        /**
         * Sets the best-case starting flags. setWorstCase can only move each flag toward the worse
         * value.
         */
        public void initGreenState() {
            isPrimary = false;
            isRegistered = true;
            isAvailable = true;
            hasCounter = false;
        }

        public boolean isPrimary() {
            return isPrimary;
        }

        public boolean isRegistered() {
            return isRegistered;
        }

        public boolean isAvailable() {
            return isAvailable;
        }

        public boolean isHasCounter() {
            return hasCounter;
        }

        /**
         * Each flag latches once it turns bad. For example, registering devices as registered,
         * registered, then unregistered leaves isRegistered false, and later registered devices
         * cannot restore it. Any counter above zero sets hasCounter for good.
         */
        public void setWorstCase(boolean deviceIsRegistered, boolean deviceIsAvailable, boolean deviceIsPrimary, long counter) {
            if(!deviceIsRegistered) {
                isRegistered = false;
            }
            if(!deviceIsAvailable) {
                isAvailable = false;
            }
            if(deviceIsPrimary) {
                isPrimary = true;
            }
            hasCounter |= (counter > 0);
        }

    }

    /**
     * Filled in updateSummary call order with no duplicate check, so adding a device twice also
     * counts it twice in every statistic.
     */
    private List<String> deviceIds = Lists.newArrayList();
    /* Hardware statistics */
    private int ssdCounter;
    /** NVMe disks only; they are counted in ssdCounter as well. */
    private int nvmeCounter;
    private int rotatingDiskCounter;
    private int shingledDiskCounter;
    /* Status statistics */
    private int onlineCounter;
    private int offlineCounter;
    private int unavailableCounter;
    private int defectiveCounter;
    private int fullDeviceCounter;
    private int unformattedDeviceCounter;
    private int maintenanceCounter;
    /* Device Content statistics */
    private DeviceTypeState dataType;
    /**
     * The three content-type states stay null until a device content of the matching type is seen,
     * so their getters return null for a group with no such content.
     */
    private DeviceTypeState metadataType;
    private DeviceTypeState directoryType;
    /* Space of all devices of the group, in bytes */
    private long totalUsageBytes;
    /**
     * Summed over every non-null device, including those that setMinMaxUsage leaves out of the
     * minimum and maximum.
     */
    private long totalCapacityBytes;
    /* Usage statistics: 0.0 -> 0% 1.0 -> 100% */
    private float minUsage;
    /**
     * maxUsage and maxUtilization have no set flag; they start at 0 and are raised by any larger
     * value.
     */
    private float maxUsage;
    private double minUtilization;
    private double maxUtilization;
    /* Set once the first value has been taken as minimum */
    private boolean minUsageSet;
    private boolean minUtilizationSet;
    /* Warning counters */
    private int crcErrorCounter;
    private int ioErrorCounter;
    private int smartErrorCounter;
    private int lifetimeExpiresCounter;

    /** Update summary for this group by adding status and statistics of the specified device */
    public void updateSummary(DeviceDescriptor deviceDescriptor, boolean peersAreOnline) {
        // A null descriptor is ignored completely: no counter changes and no id is added.
        if (deviceDescriptor == null) {
            return;
        }

        incrementHardwareCounter(deviceDescriptor.getDeviceType());
        incrementStatusCounter(deviceDescriptor.getStatus());
        incrementUnavailableCounterAndCalculateUtilization(deviceDescriptor);
        incrementDefectiveCounter(deviceDescriptor.isDefective());
        incrementUnformattedCounter(deviceDescriptor.isUnformattedDevice());
        incrementWarningCounters(deviceDescriptor);
        setMinMaxUsage(deviceDescriptor, peersAreOnline);
        totalUsageBytes += deviceDescriptor.getUsedSpaceInBytes();
        totalCapacityBytes += deviceDescriptor.getTotalSpaceInBytes();
        deviceIds.add(deviceDescriptor.getDeviceId());
    }

    private void incrementWarningCounters(DeviceDescriptor deviceDescriptor) {
        if (deviceDescriptor.hasCrcError()) {
            crcErrorCounter ++;
        }
        if (deviceDescriptor.hasIOError()) {
            ioErrorCounter ++;
        }
        if (deviceDescriptor.hasSmartError()) {
            smartErrorCounter ++;
        }
        if (deviceDescriptor.getLifetimeExpires()) {
            lifetimeExpiresCounter++;
        }
    }

    private void incrementUnformattedCounter(boolean unformattedDevice) {
        if (unformattedDevice) {
            unformattedDeviceCounter ++;
        }
    }

    /**
     * A null type counts nowhere. NVMe devices raise both counters; for example, two NVMe devices
     * and one plain SSD give ssdCounter 3 and nvmeCounter 2.
     */
    private void incrementHardwareCounter(DeviceDescriptor.DeviceHardwareType deviceType) {
        if (deviceType == null) {
            return;
        }
        switch (deviceType) {
            case ROTATING_DISK:
                rotatingDiskCounter ++;
                break;
            case SHINGLED_DISK:
                shingledDiskCounter ++;
                break;
            case SOLID_STATE_DISK_NVME:
                nvmeCounter ++;
                ssdCounter ++;
                break;
            case SOLID_STATE_DISK:
                ssdCounter ++;
                break;
            default:
                break;
        }
    }

    /**
     * DRAIN and REGENERATE both count as maintenance. Statuses other than these and ONLINE or
     * OFFLINE are not counted, so the status counters need not sum to the device count.
     */
    private void incrementStatusCounter(DeviceDescriptor.DeviceStatus status) {
        if (status == null) {
            return;
        }
        switch (status) {
            case ONLINE:
                onlineCounter ++;
                break;
            case OFFLINE:
                offlineCounter ++;
                break;
            case DRAIN:
            case REGENERATE:
                maintenanceCounter ++;
                break;
            default:
                break;
        }
    }

    private void incrementUnavailableCounterAndCalculateUtilization(DeviceDescriptor deviceDescriptor) {
        // Without a content list, the device affects no type state, no unavailable count and no
        // utilization.
        if (deviceDescriptor == null || deviceDescriptor.getDeviceContentList() == null) {
            return;
        }

        // This flag ensures a device with several unavailable contents adds only 1 to
        // unavailableCounter.
        boolean unavailableCounterIncremented = false;
        for (DeviceContent deviceContent : deviceDescriptor.getDeviceContentList()) {

            // calculate states per device content type
            switch (deviceContent.getContentType()) {
                case DATA_DEVICE:
                    if(dataType == null) {
                        dataType = new DeviceTypeState();
                        dataType.initGreenState();
                    }
                    // The counter passed on depends on the content type: file count for data,
                    // registry database count for directory, and volume database count for
                    // metadata.
                    dataType.setWorstCase(deviceDescriptor.isRegistered(), deviceContent.getAvailable(),
                            deviceDescriptor.isPrimaryDevice(), deviceDescriptor.getFileCount());
                    break;
                case DIR_DEVICE:
                    if(directoryType == null) {
                        directoryType = new DeviceTypeState();
                        directoryType.initGreenState();
                    }
                    directoryType.setWorstCase(deviceDescriptor.isRegistered(), deviceContent.getAvailable(),
                            deviceDescriptor.isPrimaryDevice(), deviceDescriptor.getRegistryDatabaseCount());
                    break;
                case METADATA_DEVICE:
                    if(metadataType == null) {
                        metadataType = new DeviceTypeState();
                        metadataType.initGreenState();
                    }
                    metadataType.setWorstCase(deviceDescriptor.isRegistered(), deviceContent.getAvailable(),
                            deviceDescriptor.isPrimaryDevice(), deviceDescriptor.getVolumeDatabaseCount());
                    break;
                default:
                    break;
            }

            // count each device at most once as unavailable
            if (!deviceContent.getAvailable() && !unavailableCounterIncremented) {
                unavailableCounter ++;
                unavailableCounterIncremented = true;
            }

            // only consider utilization of data devices
            if(deviceContent.getContentType() == DeviceContent.ContentType.DATA_DEVICE) {
                // The device-level utilization is passed through Percent.capPercentAt100And0 and
                // then divided by 100 to match the 0.0–1.0 scale. For example, 45 becomes 0.45.
                double conceptualUtilization = deviceDescriptor.getCurrentUtilization();
                conceptualUtilization = Percent.capPercentAt100And0(conceptualUtilization);
                conceptualUtilization /= 100;
                // The first data content seen seeds the minimum, so a group whose first value is
                // 0.3 does not report a minimum of 0.
                if (!minUtilizationSet) {
                    minUtilization = conceptualUtilization;
                    minUtilizationSet = true;
                } else {
                    if (conceptualUtilization < minUtilization) {
                        minUtilization = conceptualUtilization;
                    }
                }
                if (conceptualUtilization > maxUtilization) {
                    maxUtilization = conceptualUtilization;
                }
            }
        }
    }

    private void incrementDefectiveCounter(boolean defective) {
        if (defective) {
            defectiveCounter ++;
        }
    }

    private void setMinMaxUsage(DeviceDescriptor deviceDescriptor, boolean peersAreOnline) {
        // compute space percentage for this device
        float spaceUsage = 0;
        // A zero total or an empty device leaves usage at 0, which also avoids dividing by zero.
        // For example, 900 used of 1000 gives 0.9.
        if (deviceDescriptor.getTotalSpaceInBytes() != 0 && !deviceDescriptor.isEmpty()) {
            spaceUsage = (float) deviceDescriptor.getUsedSpaceInBytes() / deviceDescriptor.getTotalSpaceInBytes();
        }
        // Full devices are counted before the online filter below, so a full offline device still
        // counts. For example, 1000 of 1000 gives 1.0, which is full.
        if (spaceUsage >= 1) {
            fullDeviceCounter ++;
        }

        // skip unformatted or not online devices when calculating min max usage
        if (peersAreOnline) {
            // The filter applies only when peersAreOnline is true. Otherwise unformatted and
            // non-online devices also shape the minimum and maximum usage.
            if (deviceDescriptor.isUnformattedDevice() || deviceDescriptor.getStatus() != DeviceDescriptor.DeviceStatus.ONLINE) {
                return;
            }
        }

        // set min usage
        if (!minUsageSet) {
            // The first device that passes the filter seeds the minimum even if its usage is 0.
            minUsage = spaceUsage;
            minUsageSet = true;
        } else {
            if (spaceUsage < minUsage) {
                minUsage = spaceUsage;
            }
        }

        // set max usage
        if (spaceUsage > maxUsage) {
            maxUsage = spaceUsage;
        }
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in later reads.
     */
    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public int getSsdCounter() {
        return ssdCounter;
    }

    public int getNvmeCounter() {
        return nvmeCounter;
    }

    public int getRotatingDiskCounter() {
        return rotatingDiskCounter;
    }

    public int getShingledDiskCounter() {
        return shingledDiskCounter;
    }

    public int getOnlineCounter() {
        return onlineCounter;
    }

    public int getOfflineCounter() {
        return offlineCounter;
    }

    public int getMaintenanceCounter() {
        return maintenanceCounter;
    }

    public int getUnavailableCounter() {
        return unavailableCounter;
    }

    public int getDefectiveCounter() {
        return defectiveCounter;
    }

    public int getCrcErrorCounter() {
        return crcErrorCounter;
    }

    public int getIoErrorCounter() {
        return ioErrorCounter;
    }

    public int getSmartErrorCounter() {
        return smartErrorCounter;
    }

    public int getLifetimeExpiresCounter() {
        return lifetimeExpiresCounter;
    }

    public int getFullDeviceCounter() {
        return fullDeviceCounter;
    }

    public int getUnformattedDeviceCounter() {
        return unformattedDeviceCounter;
    }

    public long getTotalUsageBytes() {
        return totalUsageBytes;
    }

    public long getTotalCapacityBytes() {
        return totalCapacityBytes;
    }

    public float getMinUsage() {
        return minUsage;
    }

    public float getMaxUsage() {
        return maxUsage;
    }

    /**
     * One minus the spread between the fullest and emptiest included devices. For example, max 0.9
     * and min 0.3 give 0.4. An empty group gives 1.0 because both fields are still 0.
     */
    public float getBalanceLevel() {
        return 1 - (maxUsage - minUsage);
    }

    public double getMinUtilization() {
        return minUtilization;
    }

    public double getMaxUtilization() {
        return maxUtilization;
    }

    public DeviceTypeState getDataType() {
        return dataType;
    }

    public DeviceTypeState getMetadataType() {
        return metadataType;
    }

    public DeviceTypeState getDirectoryType() {
        return directoryType;
    }
}

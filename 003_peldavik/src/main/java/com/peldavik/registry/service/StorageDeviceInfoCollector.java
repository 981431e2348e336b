/*
 * Reads per-device metrics, keyed by device id, from a MetricSource. It combines them with file
 * and database counts from a SystemState snapshot into a DynamicStorageDeviceInfo record. The
 * constructor registers one MetricValues per metric path with the source. findDeviceInfo then
 * builds the device's metric key, copies each metric only when it has a value for that key, and
 * derives the isEmpty flag from the snapshot counts. The four resolver methods each read one
 * metric (capacity, usage, object-loader bytes, busy-time rate), and findDeviceInfo reuses them
 * for those fields.
 */
package com.peldavik.registry.service;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceIdResolver;
import com.peldavik.d.model.SystemState;
import com.peldavik.constants.TimeConstant;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.MetricRate;
import com.peldavik.metrics.values.MetricValues;
import com.peldavik.proto.DIRREGISTRY$DynamicStorageDeviceInfo;
import com.peldavik.proto.DIRREGISTRY$DynamicStorageDeviceInfo$Builder;

import java.util.concurrent.TimeUnit;

/**
 * Collects storage device information and allows to query it.
 */
public class StorageDeviceInfoCollector implements DeviceIdResolver, DynamicDeviceInfoSource {
    public final static TimeConstant dropAfter = new TimeConstant("device.dynamic_info.drop_after", 5, TimeUnit.MINUTES);

    /**
     * Label under which every metric here is keyed; findDeviceInfo builds its keys with
     * DeviceIdResolver.toDeviceIdKey.
     */
    private final static String deviceIdKey = "device-id";

    private final MetricValues capacityBytes;
    private final MetricValues usedBytes;
    private final MetricValues objectLoaderBytes;
    private final MetricValues mountPath;
    private final MetricValues ioErrors;
    private final MetricValues crcErrors;
    private final MetricValues smartCrcErrors;
    private final MetricValues busyTime;
    private final MetricValues firmwareVersion;
    private final MetricValues reallocatedSectors;
    private final MetricValues reportedUncorrect;
    private final MetricValues commandTimeout;
    private final MetricValues pendingSectors;
    private final MetricValues offlineUncorrectable;
    private final MetricValues powerOnHours;
    private final MetricValues bytesWritten;
    private final MetricValues bytesRead;
    private final MetricValues deviceLifeLeft;
    private final MetricValues temperatureCelsius;
    private final MetricValues availableSpare;
    private final MetricValues percentageUsed;
    private final MetricValues unsafeShutdowns;
    private final MetricValues mediaErrors;
    private final MetricValues criticalWarning;

    /**
     * Creates and registers one MetricValues with metricSource for each of the 24 fields, each
     * keyed by device-id.
     */
    public StorageDeviceInfoCollector(MetricSource metricSource) {
        capacityBytes = createMetric(metricSource, "/device/capacity");
        usedBytes = createMetric(metricSource, "/device/usage");
        objectLoaderBytes = createMetric(metricSource, "/device/object_loader_bytes");

        // Busy time is wrapped in a MetricRate with argument 60 before registration, so ratioOf
        // reads the MetricRate's values, not the raw /osd/storage/busy_time metric.
        busyTime = new MetricValues(new MetricRate(metricSource.getMetric("/osd/storage/busy_time", deviceIdKey), 60));
        metricSource.register(busyTime);

        // Mount path and firmware are registered directly rather than through createMetric, with
        // the same effect; findDeviceInfo reads their values as strings, not numbers.
        mountPath = new MetricValues(metricSource.getMetric("/device/mount", deviceIdKey));
        metricSource.register(mountPath);

        firmwareVersion = new MetricValues(metricSource.getMetric("/device/firmware", deviceIdKey));
        metricSource.register(firmwareVersion);

        ioErrors = createMetric(metricSource, "/osd/storage/io_error");
        crcErrors = createMetric(metricSource, "/osd/storage/crc_error");
        smartCrcErrors = createMetric(metricSource, "/device/smart/crc_error_count");

        reallocatedSectors = createMetric(metricSource, "/device/smart/reallocated_sector_ct");
        reportedUncorrect = createMetric(metricSource, "/device/smart/reported_uncorrect");
        commandTimeout = createMetric(metricSource, "/device/smart/command_timeout");
        pendingSectors = createMetric(metricSource, "/device/smart/current_pending_sector");
        offlineUncorrectable = createMetric(metricSource, "/device/smart/offline_uncorrectable");
        powerOnHours = createMetric(metricSource, "/device/smart/power_on_hours");
        bytesWritten = createMetric(metricSource, "/device/smart/total_bytes_written");
        bytesRead = createMetric(metricSource, "/device/smart/total_bytes_read");
        deviceLifeLeft = createMetric(metricSource, "/device/smart/device_life_left");
        temperatureCelsius = createMetric(metricSource, "/device/smart/temperature_celsius");
        availableSpare = createMetric(metricSource, "/device/smart/nvme_available_spare");
        percentageUsed = createMetric(metricSource, "/device/smart/nvme_percentage_used");
        mediaErrors = createMetric(metricSource, "/device/smart/media_errors");
        unsafeShutdowns = createMetric(metricSource, "/device/smart/unsafe_shutdowns");
        criticalWarning = createMetric(metricSource, "/device/smart/nvme_critical_warning_indicator");
    }

    /**
     * Wraps the metric at path, keyed by device id, and registers it with the source; every
     * numeric field in findDeviceInfo comes from one of these.
     */
    private MetricValues createMetric(MetricSource metricSource, String path) {
        MetricValues metric = new MetricValues(metricSource.getMetric(path, deviceIdKey));
        metricSource.register(metric);
        return metric;
    }

    @Override
    public long volumeIdOf(String metricsKey) {
        // Returns the object-loader bytes metric for the key, truncated to long; 0 when the key
        // has no value.
        return ((Double)objectLoaderBytes.get(metricsKey, 0d)).longValue();
    }

    @Override
    public long serviceIdOf(String metricsKey) {
        // Returns the used-bytes metric for the key, truncated to long; 0 when absent.
        return ((Double)usedBytes.get(metricsKey, 0d)).longValue();
    }

    @Override
    public long deviceIdOf(String metricsKey) {
        // Returns the capacity metric for the key, truncated to long; 0 when absent.
        return ((Double)capacityBytes.get(metricsKey, 0d)).longValue();
    }

    @Override
    public double ratioOf(String metricsKey) {
        // Busy-time rate divided by 10.0, or 0.0 when absent; for example, a rate of 7.5 gives
        // 0.75.
        return (Double)busyTime.get(metricsKey, 0d) / 10.0;
    }

    /**
     * Fetches storage device information for a given device.
     * @param clusterState The cluster snapshot from which the device is fetched
     * @param deviceId The ID of the device
     * @return storage device information
     */
    @Override
    public DIRREGISTRY$DynamicStorageDeviceInfo findDeviceInfo(SystemState clusterState, long deviceId) {
        // Every metric lookup below uses this key form of deviceId.
        final String metricsKey = DeviceIdResolver.toDeviceIdKey(deviceId);
        boolean isEmpty;
        DIRREGISTRY$DynamicStorageDeviceInfo$Builder storageDeviceInfoBuilder = DIRREGISTRY$DynamicStorageDeviceInfo.newBuilder();

        // Each metric is copied only if it has a value for the key, so an absent metric leaves its
        // field unset rather than set to 0.
        if (capacityBytes.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCapacityBytes(deviceIdOf(metricsKey));
        }

        if (usedBytes.contains(metricsKey)) {
            storageDeviceInfoBuilder.setUsedBytes(serviceIdOf(metricsKey));
        }

        if (objectLoaderBytes.contains(metricsKey)) {
            storageDeviceInfoBuilder.setObjectLoaderFetchingBytes(volumeIdOf(metricsKey));
        }

        if (busyTime.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCurrentUtilization(ratioOf(metricsKey));
        }

        if (mountPath.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCurrentMountPath((String)mountPath.get(metricsKey, ""));
        }

        // The counts come from the snapshot; a device missing from it (null) keeps all four counts
        // at 0.
        AbstractDevice device = clusterState.getDevice(deviceId);
        long fileCount = 0;
        long errorFileCount = 0;
        int volumeDbCount = 0;
        int regDbCount = 0;
        if (device != null) {
            fileCount = device.getFileCount();
            errorFileCount = device.getErrorCount();
            volumeDbCount = device.getVolumeDatabaseCount();
            regDbCount = device.getRegistryDatabaseCount();
        }

        // File and error counts are set only when positive, while the two database counts below
        // are always set, even at 0.
        if (fileCount > 0) {
            storageDeviceInfoBuilder.setFileCount(fileCount);
        }

        if (errorFileCount > 0) {
            storageDeviceInfoBuilder.setErrorFileCount(errorFileCount);
        }

        storageDeviceInfoBuilder.setVolumeDatabaseCount(volumeDbCount);
        storageDeviceInfoBuilder.setRegistryDatabaseCount(regDbCount);

        // isEmpty is true only with no files and no volume or registry databases. Example: 0
        // files, 0 volume databases and 1 registry database give false, while a device absent from
        // the snapshot gives true. errorFileCount plays no part.
        isEmpty = fileCount <= 0 && volumeDbCount == 0 && regDbCount == 0;
        storageDeviceInfoBuilder.setIsEmpty(isEmpty);

        // Error and SMART counters are Double metric values truncated toward zero by longValue, so
        // 3.9 becomes 3.
        if (ioErrors.contains(metricsKey)) {
            storageDeviceInfoBuilder.setIoErrorCount(((Double)ioErrors.get(metricsKey, 0d)).longValue());
        }

        if (crcErrors.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCrcErrorCount(((Double)crcErrors.get(metricsKey, 0d)).longValue());
        }
        
        if (smartCrcErrors.contains(metricsKey)) {
            storageDeviceInfoBuilder.setSmartCrcErrorCount(((Double)smartCrcErrors.get(metricsKey, 0d)).longValue());
        }
        
        if (reallocatedSectors.contains(metricsKey)) {
            storageDeviceInfoBuilder.setReallocatedSectorCt(((Double)reallocatedSectors.get(metricsKey, 0d)).longValue());
        }
        if (reportedUncorrect.contains(metricsKey)) {
            storageDeviceInfoBuilder.setReportedUncorrect(((Double)reportedUncorrect.get(metricsKey, 0d)).longValue());
        }
        if (commandTimeout.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCommandTimeout(((Double)commandTimeout.get(metricsKey, 0d)).longValue());
        }
        if (pendingSectors.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCurrentPendingSector(((Double)pendingSectors.get(metricsKey, 0d)).longValue());
        }
        if (offlineUncorrectable.contains(metricsKey)) {
            storageDeviceInfoBuilder.setOfflineUncorrectable(((Double)offlineUncorrectable.get(metricsKey, 0d)).longValue());
        }
        if (powerOnHours.contains(metricsKey)) {
            storageDeviceInfoBuilder.setPowerOnHours(((Double)powerOnHours.get(metricsKey, 0d)).longValue());
        }
        if (bytesWritten.contains(metricsKey)) {
            storageDeviceInfoBuilder.setTotalBytesWritten(((Double)bytesWritten.get(metricsKey, 0d)).longValue());
        }
        if (bytesRead.contains(metricsKey)) {
            storageDeviceInfoBuilder.setTotalBytesRead(((Double)bytesRead.get(metricsKey, 0d)).longValue());
        }
        if (deviceLifeLeft.contains(metricsKey)) {
            storageDeviceInfoBuilder.setDeviceLifeLeft(((Double)deviceLifeLeft.get(metricsKey, 0d)).longValue());
        }
        if (temperatureCelsius.contains(metricsKey)) {
            // Temperature is truncated to whole degrees in the same way.
            storageDeviceInfoBuilder.setDeviceTemperatureInC(((Double)temperatureCelsius.get(metricsKey, 0d)).longValue());
        }
        if (availableSpare.contains(metricsKey)) {
            storageDeviceInfoBuilder.setAvailableSpare(((Double)availableSpare.get(metricsKey, 0d)).longValue());
        }
        if (percentageUsed.contains(metricsKey)) {
            storageDeviceInfoBuilder.setPercentageUsed(((Double)percentageUsed.get(metricsKey, 0d)).longValue());
        }
        if (unsafeShutdowns.contains(metricsKey)) {
            storageDeviceInfoBuilder.setUnsafeShutdowns(((Double)unsafeShutdowns.get(metricsKey, 0d)).longValue());
        }
        if (mediaErrors.contains(metricsKey)) {
            storageDeviceInfoBuilder.setMediaErrors(((Double)mediaErrors.get(metricsKey, 0d)).longValue());
        }
        if (criticalWarning.contains(metricsKey)) {
            storageDeviceInfoBuilder.setCriticalWarningIndicator(((Double)criticalWarning.get(metricsKey, 0d)).longValue());
        }

        // Firmware is a string metric, copied as is when present.
        if (firmwareVersion.contains(metricsKey)) {
            storageDeviceInfoBuilder.setFirmwareVersion((String)firmwareVersion.get(metricsKey, ""));
        }

        // Builds an immutable record; optional fields left unset read as their protobuf defaults.
        return storageDeviceInfoBuilder.build();
    }

}

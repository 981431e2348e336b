/*
 * Publishes device and service state as string metrics while this replica is active.
 * onActiveChanged starts a fixed-delay job on the executor when the replica becomes active and
 * cancels it when it stops being active; both transitions are ignored if nothing changes. Each run
 * clears all four metrics and refills them from the device table and the service database, so
 * entries for devices or services that are gone disappear by the next run. Deactivation also
 * submits a clear so that no stale values remain once the job stops.
 */
package com.peldavik.monitoring.export;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.TimingConstants;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.RegistryDatabase2;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.dao.ServiceDatabase;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While this registry replica is primary, exports the state of every device and service as
 * metrics at the report interval, for the alert rules: device status, content type ("D" data,
 * "M" metadata, "R" registry), hardware type ("HDD", "HDD_SMR", "SSD", "NVME") by device id, and
 * the type of every service by service uuid.
 */
public class DeviceStateExporter implements DatabaseListener, Runnable {
    private static final StringMetric statusMetric =
            new StringMetric("/registry/device/status", "Status of the device");
    private static final StringMetric contentTypeMetric =
            new StringMetric("/registry/device/content_type", "Content type of the device");
    private static final StringMetric hardwareTypeMetric =
            new StringMetric("/registry/device/hardware_type", "Hardware type of the device");
    private static final StringMetric serviceTypeMetric =
            new StringMetric("/registry/service/type", "Type of the service");

    private final Table devices;
    private final ServiceDatabase services;
    private final ScheduledExecutorService executor;
    /**
     * The future is non-null exactly while the export job is scheduled. The synchronized
     * onActiveChanged keeps it consistent across repeated or concurrent notifications.
     */
    private ScheduledFuture future;

    public DeviceStateExporter(Table devices, ServiceDatabase services, RegistryDatabase2 database,
            ScheduledExecutorService executor) {
        this.devices = devices;
        this.services = services;
        this.executor = executor;
    }

    @Override
    public synchronized void onActiveChanged(boolean isActive) {
        if (isActive && future == null) {
            // An initial delay of 0 makes the first export run as soon as the replica becomes
            // active.
            future = executor.scheduleWithFixedDelay(this, 0,
                    TimingConstants.REPORT_INTERVAL.getInMs(), TimeUnit.MILLISECONDS);
        } else if (!isActive && future != null) {
            // cancel(false) lets an export already in progress finish instead of interrupting it.
            future.cancel(false);
            future = null;
            // The clear is submitted to the executor rather than run in this method, so it runs on
            // the executor's thread like the exports.
            executor.execute(DeviceStateExporter::clear);
        }
    }

    @Override
    public void run() {
        try {
            // Clearing first drops labels of devices and services that no longer exist before the
            // current ones are written.
            clear();
            for (Object record : devices.getAll()) {
                // The cast assumes the table holds only StorageDevice records. Anything else
                // throws ClassCastException, which the catch below logs, ending this run.
                DIRDATAMODEL$StorageDevice device = (DIRDATAMODEL$StorageDevice) record;
                String label = "device-id=" + device.getDeviceId();
                statusMetric.set(label, device.getDeviceStatus().name());
                hardwareTypeMetric.set(label, hardwareType(device.getDetectedDiskType()));
                // Only the first content entry's type is exported; a device with no content gets
                // no content-type value.
                if (device.getContentCount() > 0) {
                    contentTypeMetric.set(label, contentType(device.getContent(0).getContentType()));
                }
            }
            for (DIRDATAMODEL$NetworkServiceRegistration service : services.getServices()) {
                serviceTypeMetric.set("service-uuid=" + service.getUuid(), service.getServiceType().name());
            }
        } catch (RuntimeException e) {
            Logging.logError(Logging.LEVEL_WARN, this, e);
        }
    }

    private static void clear() {
        statusMetric.clear();
        contentTypeMetric.clear();
        hardwareTypeMetric.clear();
        serviceTypeMetric.clear();
    }

    static String contentType(DIRDATAMODEL$DeviceContent$ContentType type) {
        switch (type) {
            case DATA_DEVICE:
                return "D";
            case METADATA_DEVICE:
                return "M";
            // Every content type other than data and metadata maps to "R".
            default:
                return "R";
        }
    }

    static String hardwareType(DIRDATAMODEL$StorageDevice$HardwareType type) {
        switch (type) {
            case ROTATING_DISK:
                return "HDD";
            case SHINGLED_DISK:
                return "HDD_SMR";
            case SOLID_STATE_DISK:
                return "SSD";
            case SOLID_STATE_DISK_NVME:
                return "NVME";
            // Hardware types without a short name are exported under their enum constant name.
            default:
                return type.name();
        }
    }
}

/*
 * start schedules run on the PeriodicScheduler with no initial delay, and shutdown cancels it;
 * both are synchronized because they share the future. Each run fetches the device list anew from
 * the supplier, so devices added or removed between runs show up. It writes three metrics per
 * device through shared static metric objects. The public constructor adapts a DeviceScanner to
 * that supplier.
 */
package com.peldavik.instrumentation;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceScanner;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Supplier;

/**
 * Reports capacity, usage and mount path of the service's devices at the report interval, each
 * labeled with its device id.
 */
public class DeviceMonitor implements Runnable {
    private static final Gauge capacityMetric = new Gauge("/device/capacity",
            Metrics$MetricDescription$Unit.BYTES, "Size of the device's file system");
    private static final Gauge usageMetric = new Gauge("/device/usage",
            Metrics$MetricDescription$Unit.BYTES, "Used bytes of the device's file system");
    private static final StringMetric mountMetric =
            new StringMetric("/device/mount", "Mount path of the device");

    private final String serviceUuid;
    private final Supplier<Collection<DeviceDescriptor>> devices;
    private final PeriodicScheduler scheduler;
    private ScheduledFuture future;

    public DeviceMonitor(String serviceUuid, DeviceScanner source, PeriodicScheduler scheduler) {
        this(source::scan, serviceUuid, scheduler);
    }

    protected DeviceMonitor(Supplier<Collection<DeviceDescriptor>> devices, String serviceUuid,
            PeriodicScheduler scheduler) {
        this.serviceUuid = serviceUuid;
        this.devices = devices;
        this.scheduler = scheduler;
    }

    public synchronized void start() {
        future = scheduler.schedulePeriodically(this, 0, TimingConstants.REPORT_INTERVAL.getInMs());
    }

    public synchronized void shutdown() {
        if (future != null) {
            // Passing false lets a run already in progress finish; calling shutdown before start
            // does nothing.
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        for (DeviceDescriptor device : devices.get()) {
            String label = "device-id=" + device.getDeviceId();
            File root = new File(device.getMountPath());
            // File reports 0 for both sizes when the path names no partition, so a missing mount
            // reads as capacity 0 and usage 0.
            long total = root.getTotalSpace();
            capacityMetric.set(label, total);
            // Usage is total minus usable space, e.g. 1000 GB total with 400 GB usable gives 600
            // GB; space this JVM cannot use counts as used.
            usageMetric.set(label, total - root.getUsableSpace());
            new StringMetric(mountMetric, label).set(device.getMountPath());
        }
    }

    @Override
    public String toString() {
        return "DeviceMonitor[" + serviceUuid + "]";
    }
}

/*
 * start sets the two values that stay fixed for the process, the JVM start time and the release
 * version. It then logs once and schedules run on the PeriodicScheduler with no initial delay;
 * shutdown cancels that schedule. Each run refreshes the current time, the JvmMetrics heap gauges
 * and the free space. start and shutdown synchronize on the future they share.
 */
package com.peldavik.instrumentation;

import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ScheduledFuture;

/**
 * Reports the metrics every service has, at the report interval: the current and the start time
 * (the registry judges liveness by them), the release version, heap figures and the free space
 * of the file system the service runs in.
 */
public class ServiceMetricsReporter implements Runnable {
    static final String RELEASE_VERSION = "3.25 (4fbbd59204)";

    private static final Gauge nowMetric = new Gauge("/metrics/global_now_millis",
            Metrics$MetricDescription$Unit.MILLISECONDS, "Time of the latest metrics report");
    private static final Gauge startTimeMetric = new Gauge("/metrics/global_starttime_millis",
            Metrics$MetricDescription$Unit.MILLISECONDS, "Time the service was started");
    private static final StringMetric releaseVersionMetric =
            new StringMetric("/service/release_version", "Release version of the service");
    private static final Gauge freeSpaceMetric = new Gauge("/service/freespace",
            Metrics$MetricDescription$Unit.BYTES, "Free bytes on the file system of the service");

    private final String hostName;
    private final String serviceUuid;
    private final PeriodicScheduler scheduler;
    private ScheduledFuture future;

    public ServiceMetricsReporter(String hostName, String serviceUuid, PeriodicScheduler scheduler) {
        this.hostName = hostName;
        this.serviceUuid = serviceUuid;
        this.scheduler = scheduler;
    }

    public synchronized void start() {
        // JVM start time in milliseconds since the epoch, read once because it does not change.
        startTimeMetric.set(ManagementFactory.getRuntimeMXBean().getStartTime());
        releaseVersionMetric.set(RELEASE_VERSION);
        Logging.logMessage(Logging.LEVEL_INFO, this, "reporting metrics of service %s on %s",
                serviceUuid, hostName);
        future = scheduler.schedulePeriodically(this, 0, TimingConstants.REPORT_INTERVAL.getInMs());
    }

    public synchronized void shutdown() {
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        // Set on every run from TimeSync, so the value shows when the latest report ran.
        nowMetric.set(TimeSync.getMillis());
        JvmMetrics.update();
        // Usable space of the partition holding the working directory; 0 if that path names no
        // partition.
        freeSpaceMetric.set(new File(".").getUsableSpace());
    }
}

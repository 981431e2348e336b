/*
 * Holds the shared report interval and, as a scheduled task, publishes the summed receive and
 * transmit error counts of each network interface found under sysfs as a gauge. start() runs run()
 * right away and then once per report interval on the given scheduler, and shutdown() cancels that
 * schedule. Each run sets one gauge value per interface.
 */
package com.peldavik.instrumentation;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The interval at which services report their metrics and the registry fetches them. An instance
 * reports the packet errors of the host's network interfaces at that interval.
 */
public class TimingConstants implements Runnable {
    /**
     * Default 30 seconds under the key monitoring.reportInterval.
     */
    public static final TimeConstant REPORT_INTERVAL =
            new TimeConstant("monitoring.reportInterval", 30, TimeUnit.SECONDS);

    /**
     * Static, so every instance writes the same gauge; the interface-name label tells the values
     * apart.
     */
    private static final Gauge packetErrorsMetric = new Gauge("/device/ifconfig/packet_errors",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Receive and transmit errors of a network interface since boot");

    private static final File NET_DIR = new File("/sys/class/net");

    private final PeriodicScheduler scheduler;
    private ScheduledFuture future;

    public TimingConstants(PeriodicScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public synchronized void start() {
        // The initial delay is 0, so the first report comes at once. The period is read only here,
        // so a new interval takes effect only on the next start.
        future = scheduler.schedulePeriodically(this, 0, REPORT_INTERVAL.getInMs());
    }

    public synchronized void shutdown() {
        if (future != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        String[] interfaces = NET_DIR.list();
        // File.list gives null when the directory is missing or unreadable; then nothing is
        // reported this round.
        if (interfaces == null) {
            return;
        }
        for (String name : interfaces) {
            File statistics = new File(new File(NET_DIR, name), "statistics");
            try {
                // Both counters are added, so rx 3 and tx 4 give 7. If either file is missing or
                // holds no number, the interface is only logged and skipped.
                long errors = read(new File(statistics, "rx_errors")) + read(new File(statistics, "tx_errors"));
                packetErrorsMetric.set("interface-name=" + name, errors);
            } catch (IOException | NumberFormatException e) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "No statistics for interface %s: %s", name, e);
            }
        }
    }

    private static long read(File file) throws IOException {
        // trim drops the trailing newline of the sysfs file, so "12\n" parses as 12.
        return Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
    }
}

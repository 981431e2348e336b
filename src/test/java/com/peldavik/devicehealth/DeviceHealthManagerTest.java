/*
 * Checks DeviceHealthManager against metric values fed through a MetricSource. report() publishes
 * one sample for device 7 and refreshes the source. Then checkDeviceHealth, getHealthMetricSample
 * and isHealthChanged read what the manager derived. A healthy or unknown device gets the shared
 * defaultDeviceHealth instance, and the reports of all failing checks are joined into one error
 * report.
 */
package com.peldavik.devicehealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;
import java.util.Collections;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The device health checks the registry's health manager judges devices by. */
class DeviceHealthManagerTest {
    /**
     * Both fields belong to the test instance, and JUnit creates a new instance for each test by
     * default, so metric values from one test don't carry into another.
     */
    private final MetricSource metrics = new MetricSource();
    private final DeviceHealthManager health = new DeviceHealthManager(metrics);

    @BeforeAll
    static void clock() {
        TimeSync.startSystemClock();
    }

    /** One fetch round of the registry: a value of a metric for device 7, then the checks read it. */
    private void report(String metric, double value) {
        // Each call sends a one-sample stream qualified with device-id=7, and refresh follows
        // every update.
        metrics.update(Collections.singletonList(Metrics$MetricStream.newBuilder().setName(metric)
                .addSample(Metrics$ValueSample.newBuilder().addQualifier("device-id=7").setDoubleValue(value))
                .build()));
        metrics.refresh();
    }

    @Test
    void ioErrorsMarkDeviceDefectiveOnceUntilNewErrorsCome() {
        report("/osd/storage/io_error", 0);
        // A zero count is healthy, and the manager returns the shared default object itself rather
        // than an equal copy, hence assertSame.
        assertSame(DeviceHealthManager.defaultDeviceHealth, health.checkDeviceHealth(7));
        // Three errors against a threshold of 1 make the device DEFECTIVE, and the report spells
        // out both the count and the threshold.
        report("/osd/storage/io_error", 3);

        DIRDATAMODEL$StorageDevice$DeviceHealth result = health.checkDeviceHealth(7);
        assertEquals(DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE, result.getHealthStatus());
        assertEquals("I/O errors (3) exceeds threshold (1).", result.getErrorReport());
        // Device 8 never had a sample, so it still gets the default health.
        assertSame(DeviceHealthManager.defaultDeviceHealth, health.checkDeviceHealth(8));

        DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample = health.getHealthMetricSample(7);
        assertEquals(3, sample.getIoErrorCount());
        // The same sample gives false, a null sample also gives false, and one more I/O error (4
        // against the sample's 3) gives true.
        assertFalse(health.isHealthChanged(7, sample));
        assertFalse(health.isHealthChanged(7, null));
        report("/osd/storage/io_error", 4);
        assertTrue(health.isHealthChanged(7, sample));
    }

    @Test
    void thresholdsSmartSectorsAndCriticalWarning() {
        report("/osd/storage/corrupted_on_disk_data", 0);
        // A value of 4 stays under the corruption threshold of 5: health stays default, and the
        // sample's corruption count reads 0.
        report("/osd/storage/corrupted_on_disk_data", 4);
        assertSame(DeviceHealthManager.defaultDeviceHealth, health.checkDeviceHealth(7));
        assertEquals(0, health.getHealthMetricSample(7).getCorruptedOnDiskDataCount());
        report("/osd/storage/corrupted_on_disk_data", 5);
        // The two SMART counters are added, 60 + 40 = 100, and checked against a single threshold
        // of 100. The NVMe critical warning indicator at 1 adds a report with no message.
        report("/device/smart/reallocated_sector_ct", 60);
        report("/device/smart/current_pending_sector", 40);
        report("/device/smart/nvme_critical_warning_indicator", 1);

        // Reports are joined with a space in the order corruption, SMART sectors, critical
        // warning. Each threshold counts as reached at equality: 5 of 5, 100 of 100.
        assertEquals("File data corruptions (5) exceeds threshold (5)."
                + " SMART failing sectors (100) exceeds threshold (100)."
                + " Indicator active, but no message available",
                health.checkDeviceHealth(7).getErrorReport());
    }

    @Test
    void nvmeIoTimeoutWarningsAtThresholdMarkDeviceDefective() {
        report("/device/kernel/nvme_io_timeout_warning", 0);
        // Five timeout warnings meet the threshold of 5 exactly, which already marks the device.
        report("/device/kernel/nvme_io_timeout_warning", 5);
        assertEquals("NVME IO timeout warnings (5) exceeds threshold (5).",
                health.checkDeviceHealth(7).getErrorReport());
    }
}

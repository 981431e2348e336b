/*
 * Feeds kernel log text to the monitor and reads the resulting ext4 error counts back from the
 * shared metric registry. It also checks how a fetched log that overlaps the buffered lines is
 * trimmed to the new lines.
 */
package com.peldavik.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KernelLogMonitorTest {

    /**
     * Collects every sample of the ext4 error metric from the registry singleton, keyed by each
     * sample's qualifier list.
     */
    private static Map<List<String>, Double> ext4Errors() {
        Map<List<String>, Double> result = new HashMap<>();
        for (Metrics$MetricStream stream : MetricRegistry.getInstance().getMetrics(
                Collections.emptyList(), Collections.singleton("/device/kernel/ext4_fs_error_count"))) {
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                result.put(sample.getQualifierList(), sample.getDoubleValue());
            }
        }
        return result;
    }

    @Test
    void ext4ErrorCountIsSetPerDeviceAndReset() {
        KernelLogMonitor monitor = new KernelLogMonitor(null);
        // Device 7 sits on block device sdb, so sdb lines are reported under its device id.
        monitor.onDeviceAdded(new DeviceDescriptor(7, "/mnt/d7", "sdb", "fs", "model", "serial", null,
                Collections.emptyList()), null);
        monitor.scanForErrors("kernel: EXT4-fs (sdb): error count since last fsck: 3\n"
                + "kernel: EXT4-fs (sdc): error count since last fsck: 9\n"
                + "kernel: EXT4-fs (sdb): error count since last fsck: 5\n");
        List<String> device7 = Collections.singletonList("device-id=7");
        Map<List<String>, Double> expected = new HashMap<>();
        // The later sdb line wins: the count is set to 5, not added to 3. sdc belongs to no known
        // device, so it is keyed by its block-device name.
        expected.put(device7, 5.0);
        expected.put(Collections.singletonList("block-device=sdc"), 9.0);
        assertEquals(expected, ext4Errors());
        monitor.resetDeviceErrorCount(7);
        // The reset leaves a sample for device 7 with value zero instead of removing it.
        assertEquals(0.0, ext4Errors().get(device7));
    }

    @Test
    void fetchStartingWithLastBufferedLineGivesOnlyLaterLines() {
        KernelLogMonitor monitor = new KernelLogMonitor(null);
        monitor.appendLogLines("kernel: A\nkernel: B");
        // The fetched text starts with the last buffered line, B, so only C is new.
        assertEquals("kernel: C", monitor.newLinesSince("kernel: B\nkernel: C"));
    }
}

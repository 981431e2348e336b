/*
 * Checks that the device inspector publishes an empty test device directory as an unformatted
 * device metric. Two directories are made under a temporary test device directory, and only one of
 * them has a device marker file. The inspector is enabled by a global override, started, and
 * polled until its first inspection, then shut down. The global MetricRegistry is then read for
 * the unformatted-devices metric of service "s1". Its one sample's JSON text is converted into an
 * unformatted device and checked.
 */
package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.MGMTAPI$UnformattedDevice;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnformattedDeviceMetricTest {

    /**
     * A directory under the test device directory without a device marker is published by the
     * device inspector and read back as the service's unformatted device; one with a marker is not.
     */
    @Test
    void unmarkedTestDeviceDirectoryIsPublishedAsUnformattedDevice(@TempDir Path devices) throws Exception {
        // "dd1" has no marker, so it is the directory expected to be reported.
        File empty = devices.resolve("dd1").toFile();
        assertTrue(empty.mkdir());
        Files.createDirectory(devices.resolve("md1"));
        // "md1" gets a marker file and must not be reported.
        Files.writeString(devices.resolve("md1").resolve(DeviceDescriptor.MARKER_FILE), "device_id=1\n");

        // The override turns the inspector on. The finally block sets it back to false, since
        // GlobalConstants is shared across tests.
        GlobalConstants.getInstance().setOverrideValue("deviceInspector.enabled", "true");
        // "node1" is the hostname the reported device is expected to carry.
        DeviceInspector inspector = new DeviceInspector(null, "node1", null, null, DeviceInspector.createExecutor("T"));
        try {
            inspector.setTestDeviceDir(devices.toString());
            inspector.start();
            // Waits at most 100 × 50 ms, about five seconds, for the first inspection. If none
            // happens the loop just ends and the assertions below fail.
            for (int i = 0; i < 100 && inspector.getLastInspectionTime() == 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            inspector.shutdown();
            GlobalConstants.getInstance().setOverrideValue("deviceInspector.enabled", "false");
        }

        String name = UIMetrics.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue();
        List<Metrics$MetricStream> streams = MetricRegistry.getInstance()
                .getMetrics(List.of("service-uuid=s1"), List.of(name));
        // Exactly one stream with one sample shows that only one directory was reported, not the
        // marked one.
        assertEquals(1, streams.size());
        assertEquals(1, streams.get(0).getSampleCount());
        Metrics$ValueSample sample = streams.get(0).getSample(0);
        assertTrue(sample.getQualifierList().contains("service-uuid=s1"));
        MGMTAPI$UnformattedDevice device = UnformattedDeviceUtility.convertJsonToUnformattedDevice("s1",
                sample.getTextValue());
        // The reported disk name is the path of the unmarked directory.
        assertEquals(empty.getPath(), device.getDiskName());
        assertEquals("node1", device.getHostname());
        assertEquals("s1", device.getServiceUuid());
    }
}

/*
 * Checks that device sensors read per-device metric streams and report which devices break their
 * limits. Each test loads streams tagged with a device-id qualifier into a MetricSource, then
 * builds a sensor over that source with string parameters. It enables and refreshes the sensor
 * instance and gathers the device ids of its violations into a set. The system clock is started
 * once before all tests, ahead of any refresh.
 */
package com.peldavik.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.proto.Metrics$ValueSample$Builder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The parameterized device sensors the default alert rules use: temperature and SMART failure. */
class DeviceSensorsTest {

    @BeforeAll
    static void clock() {
        TimeSync.startSystemClock();
    }

    /**
     * Builds a one-sample stream: String values go into the text field and anything else is read
     * as a Number into the double field, so a value of any other type fails with
     * ClassCastException.
     */
    private static Metrics$MetricStream stream(String name, Object value, String device) {
        Metrics$ValueSample$Builder sample = Metrics$ValueSample.newBuilder().addQualifier("device-id=" + device);
        if (value instanceof String) {
            sample.setTextValue((String) value);
        } else {
            sample.setDoubleValue(((Number) value).doubleValue());
        }
        return Metrics$MetricStream.newBuilder().setName(name).addSample(sample).build();
    }

    /**
     * The instance is enabled before refresh so that refresh computes violations. Each violation
     * is cast to a map and read at "device-id", and the set drops duplicate ids.
     */
    private static Set<Object> violatingDevices(Sensor sensor, String... parameters) {
        SensorInstance instance = sensor.createInstance(Arrays.asList(parameters));
        instance.setEnabled(true);
        instance.refresh();
        Set<Object> devices = new HashSet<>();
        for (Object violation : instance.getViolations()) {
            devices.add(((ImmutableMap<?, ?>) violation).get("device-id"));
        }
        return devices;
    }

    @Test
    void temperatureLimitDependsOnHardwareType() {
        MetricSource source = new MetricSource();
        List<Metrics$MetricStream> streams = Arrays.asList(
                stream("/registry/device/hardware_type", "HDD", "1"),
                stream("/registry/device/hardware_type", "NVME", "2"),
                stream("/registry/device/hardware_type", "SSD", "3"),
                stream("/device/smart/temperature_celsius", 65, "1"),
                stream("/device/smart/temperature_celsius", 65, "2"),
                stream("/device/smart/temperature_celsius", 75, "3"));
        source.update(streams);
        // With parameters 60, 70 and 80, device 1 at 65 and device 3 at 75 are expected to violate
        // while device 2, also at 65, is not. So the same reading passes or fails by the device's
        // hardware type.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")),
                violatingDevices(new TemperatureSensorParams(source), "60", "70", "80"));
    }

    @Test
    void smartFailureCountsAllFailingSectors() {
        MetricSource source = new MetricSource();
        source.update(Arrays.asList(
                stream("/device/smart/reallocated_sector_ct", 60, "1"),
                stream("/device/smart/current_pending_sector", 30, "1"),
                stream("/device/smart/offline_uncorrectable", 10, "1"),
                stream("/device/smart/reallocated_sector_ct", 90, "2"),
                stream("/device/smart/current_pending_sector", 0, "2"),
                stream("/device/smart/offline_uncorrectable", 0, "2")));
        // Device 1's counters sum to 60 + 30 + 10 = 100 and it is expected to violate. Device 2
        // sums to 90 + 0 + 0 = 90 and is not, even though its single largest counter exceeds each
        // of device 1's. So the limit of 100 applies to the sum, and a sum equal to it counts.
        assertEquals(new HashSet<>(Arrays.asList("1")), violatingDevices(new SmartSensorParams(source), "100"));
    }
}

/*
 * Loads metric streams into a metric source and builds expressions over them. Samples are keyed by
 * the labels asked for, and samples sharing a key are summed across services. A service's newer
 * report replaces its earlier samples of a metric. A MetricValues view registered with the source
 * reads grouped values by key, with a default for absent keys.
 */
package com.peldavik.instrumentation.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.instrumentation.expression.ArithmeticOp;
import com.peldavik.instrumentation.expression.Arithmetic;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Grouping;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.MetricAge;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.metrics.values.MetricValues;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.proto.Metrics$ValueSample$Builder;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricSourceTest {

    /**
     * Builds a one-sample stream. A String value becomes a text sample; any other value must be a
     * Number and becomes a double.
     */
    private static Metrics$MetricStream stream(String name, Object value, String... labels) {
        Metrics$ValueSample$Builder sample = Metrics$ValueSample.newBuilder().addAllQualifier(Arrays.asList(labels));
        if (value instanceof String) {
            sample.setTextValue((String) value);
        } else {
            sample.setDoubleValue(((Number) value).doubleValue());
        }
        return Metrics$MetricStream.newBuilder().setName(name).addSample(sample).build();
    }

    @Test
    void keysMergeAndDeviceRuleSelectsFullDataDevices() {
        MetricSource source = new MetricSource();
        source.update(Arrays.asList(
                stream("/device/capacity", 1000, "service-uuid=s1", "device-id=1"),
                stream("/device/capacity", 1000, "service-uuid=s1", "device-id=2"),
                stream("/device/usage", 950, "service-uuid=s1", "device-id=1"),
                stream("/device/usage", 100, "service-uuid=s1", "device-id=2"),
                stream("/device/usage", 7, "service-uuid=s1"),
                stream("/registry/device/content_type", "D", "device-id=1"),
                stream("/registry/device/content_type", "D", "device-id=2"),
                stream("/registry/device/status", "OFFLINE", "device-id=2")));
        // A second service, s2, reports usage for device 2. It adds to s1's sample instead of
        // replacing it.
        source.update(Arrays.asList(stream("/device/usage", 20, "service-uuid=s2", "device-id=2")));

        // Keyed by device-id alone, device 1 gives 950 and device 2 gives 100 + 20 = 120. The
        // usage sample without a device-id label is left out, so there are two keys.
        Map<String, MetricValue> usage = source.compute("/device/usage", "device-id");
        assertEquals(2, usage.size());
        assertEquals(120.0, usage.get("device-id=2").getDouble());
        // The value keeps only the label asked for, not service-uuid.
        assertEquals(Arrays.asList("device-id=2"), usage.get("device-id=2").getLabels());

        // Free space is capacity minus usage: 1000 - 950 = 50 for device 1 and 1000 - 120 = 880
        // for device 2, so only device 1 is below 100.
        Comparison lowFreeSpace = new Comparison(new Arithmetic(source.getMetric("/device/capacity", "device-id"),
                source.getMetric("/device/usage", "device-id"), ArithmeticOp.MINUS), new Constant(100),
                ComparisonOp.SMALLER);
        // ANDed on device-id with content type D. Both devices are D, so the low-space test alone
        // leaves device 1.
        KeyedJoin fullDataDevices = new KeyedJoin(lowFreeSpace,
                StatusMatch.of(source.getMetric("/registry/device/content_type", "device-id"), "D"),
                "device-id", BooleanOp.AND);
        assertEquals(Arrays.asList("device-id=1"), Arrays.asList(fullDataDevices.compute().keySet().toArray()));
        // Device 2 is OFFLINE and device 1 reports no status, so nothing matches ONLINE.
        assertEquals(0, StatusMatch.anyOf(source.getMetric("/registry/device/status", "device-id"), "ONLINE")
                .compute().size());
        // Both usage keys are within the age limit of 60000, so both stay.
        assertEquals(2, new MetricAge(source.getMetric("/device/usage", "device-id"), 60000).compute().size());

        // Grouping the service-and-device keys by device-id gives 100 for device 2, not the 120
        // that keying by device-id alone gives.
        MetricValues values = new MetricValues(new Grouping(
                source.getMetric("/device/usage", "service-uuid", "device-id"), "device-id"));
        // Registered with the source before the reads below.
        source.register(values);
        assertEquals(100.0, values.get("device-id=2", 0d));
        // An absent key returns the default given, which here is text.
        assertEquals("none", values.get("device-id=9", "none"));
    }

    @Test
    void aServicesNewReportReplacesItsOldSamplesOfTheMetric() {
        MetricSource source = new MetricSource();
        source.update(Arrays.asList(stream("/device/cluster_unformatted_devices", "{}", "service-uuid=s1", "disk_name=d1"),
                stream("/device/cluster_unformatted_devices", "{}", "service-uuid=s2", "disk_name=d2")));
        // In this batch, s1 appears only through its usage sample. The batch's sample-less stream
        // of the unformatted-devices metric removes s1's earlier d1 entry, while s2's d2 stays.
        source.update(Arrays.asList(Metrics$MetricStream.newBuilder().setName("/device/cluster_unformatted_devices").build(),
                stream("/device/usage", 7, "service-uuid=s1")));

        assertEquals(Arrays.asList("disk_name=d2"),
                Arrays.asList(source.compute("/device/cluster_unformatted_devices", "disk_name").keySet().toArray()));
    }
}

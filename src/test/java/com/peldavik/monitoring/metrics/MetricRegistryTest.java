/*
 * Exercises MetricRegistry through export, which flattens the streams of one metric name into a
 * map from each sample's qualifier list to its value. One test shows the labeled counters of a
 * shared metric kept apart and dropped per label. The other shows a latency histogram's cumulative
 * buckets, sum and mean.
 */
package com.peldavik.monitoring.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricRegistryTest {

    /**
     * The given labels lead each qualifier list and a sample's own labels follow, split at commas.
     * A later sample with the same qualifiers overwrites an earlier one.
     */
    private static Map<List<String>, Double> export(String name, String... labels) {
        Map<List<String>, Double> result = new HashMap<>();
        for (Metrics$MetricStream stream : MetricRegistry.getInstance()
                .getMetrics(Arrays.asList(labels), Collections.singleton(name))) {
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                result.put(sample.getQualifierList(), sample.getDoubleValue());
            }
        }
        return result;
    }

    @Test
    void labeledCountersShareTheirMetricAndDropOnUnregister() {
        Metric metric = new Metric("/test/registry/ops", Metrics$MetricDescription$Unit.NO_UNIT, "ops");
        // bind, forLabel and a labeled increment all reach per-label counters: op=read gets 1 + 2
        // = 3, op=write gets −1, and "op=read,dev=1" is a separate series at 1.
        Counter2 reads = metric.bind("op=read");
        reads.increment();
        reads.add(2);
        metric.forLabel("op=write").decrement();
        metric.increment("op=read,dev=1");

        Map<List<String>, Double> values = export("/test/registry/ops", "service-uuid=s1");
        assertEquals(3.0, values.get(Arrays.asList("service-uuid=s1", "op=read")));
        assertEquals(-1.0, values.get(Arrays.asList("service-uuid=s1", "op=write")));
        assertEquals(1.0, values.get(Arrays.asList("service-uuid=s1", "op=read", "dev=1")));
        assertEquals("op=read", reads.getTags());

        // Dropping op=read leaves only the op=write and op=read,dev=1 samples.
        metric.unregister("op=read");
        assertEquals(2, export("/test/registry/ops").size());
    }

    @Test
    void histogramsExportCumulativeBucketsCountAndSum() {
        // Each bucket counts values at or below its bound: 5 and 10 give le=10 a count of 2, 50
        // brings le=100 to 3, and le=+Inf holds all 4. The sum is 5+10+50+1000 = 1065, and
        // getValue gives the mean, 266.25.
        LatencyMetric latency = new LatencyMetric("/test/registry/latency", "latency",
                new long[] {10, 100}, Metrics$MetricDescription$Unit.MICROSECONDS);
        latency.record(5);
        latency.record(10);
        latency.record(50);
        latency.record(1000);

        Map<List<String>, Double> values = export("/test/registry/latency");
        assertEquals(2.0, values.get(Collections.singletonList("le=10")));
        assertEquals(3.0, values.get(Collections.singletonList("le=100")));
        assertEquals(4.0, values.get(Collections.singletonList("le=+Inf")));
        assertEquals(1065.0, values.get(Collections.singletonList("stat=sum")));
        assertEquals(1065.0 / 4, latency.getValue());
        // A timer started with op "put" adds its own labeled series, which has its own +Inf
        // bucket.
        assertTrue(latency.startTimer("put").record(null) >= 0);
                assertTrue(export("/test/registry/latency").containsKey(Arrays.asList("op=put", "le=+Inf")));
    }
}

/*
 * Checks that a timer started for a readlink operation reports its time in microseconds. The timer
 * is given 7 ms, and the latency metric stream is then searched for the readlink "sum" sample,
 * which must read 7000 (7 ms × 1000).
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class OperationTimerTest {

    @Test
    void recordsTheDurationInMicroseconds() {
        OperationMetrics.getInstance().startTimer(FileSystemOperation.READLINK, null, null).setTimeoutMs(7);
        // This stays 0 when no sample matches, so a missing sample fails the assertion below. When
        // several samples match, the last one wins.
        double sum = 0;
        for (Metrics$MetricStream stream : MetricRegistry.getInstance().getMetrics(Collections.emptyList(),
                Collections.singleton("/metadata/operations_latency"))) {
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                if (sample.getQualifierList().equals(Arrays.asList("op=readlink", "stat=sum"))) {
                    sum = sample.getDoubleValue();
                }
            }
        }
        assertEquals(7000.0, sum);
    }
}

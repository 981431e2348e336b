/*
 * Exercises metric expressions over a source the test fills by hand: a rate over a time window,
 * arithmetic and comparison against constants, and version comparison. Each compute returns a map
 * from label key to value.
 */
package com.peldavik.instrumentation.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.instrumentation.Version;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExpressionTest {

    /** Values set by the test, as a source would report them. */
    private static final class Values implements Expression {
        final Map<String, MetricValue> values = new HashMap<>();

        /**
         * Splits the key on commas to form the label list, so a single-label key gives a
         * one-element list.
         */
        void put(String key, Object value, long time) {
            values.put(key, new MetricValue(Arrays.asList(key.split(",")), value, time));
        }

        @Override
        public Map<String, MetricValue> compute() {
            // Returns a copy, so a later put does not change a map already handed out.
            return new HashMap<>(values);
        }

        @Override
        public void appendTo(StringBuilder sb) {
            sb.append("values");
        }
    }

    @Test
    void rateUsesTheHistoryWithinTheWindow() {
        Values counter = new Values();
        // With millisecond timestamps, the trace below shows that the window of 10 is in seconds.
        MetricRate rate = new MetricRate(counter, 10);
        counter.put("device-id=1", 5.0, 1_000);
        // A single sample gives no rate, reported as 0.
        assertEquals(0.0, rate.compute().get("device-id=1").getDouble());
        counter.put("device-id=1", 25.0, 5_000);
        // (25 - 5) over 4 seconds gives 5 per second.
        assertEquals(5.0, rate.compute().get("device-id=1").getDouble());
        counter.put("device-id=1", 45.0, 15_000);
        // The sample at 1000 ms is now outside the window and is dropped: (45 - 25) / 10 s = 2.
        // Keeping it would give 40 / 14.
        assertEquals(2.0, rate.compute().get("device-id=1").getDouble());
    }

    @Test
    void constantsApplyToEveryKeyAndBadValuesAreLeftOut() {
        Values a = new Values();
        a.put("service-uuid=x", 4.0, 1);
        a.put("service-uuid=y", 0.0, 1);
        a.put("service-uuid=z", "text", 1);
        // 8 / 4 = 2 for x. y, which would divide by zero, and z, which is text, are left out, so
        // one entry remains. The result keeps x's own label list.
        Map<String, MetricValue> ratio = new Ratio(new Constant(8), a, RatioOp.DIVIDE).compute();
        assertEquals(1, ratio.size());
        assertEquals(2.0, ratio.get("service-uuid=x").getDouble());
        assertEquals(Arrays.asList("service-uuid=x"), ratio.get("service-uuid=x").getLabels());
        // REVERSE_MINUS takes the value from the constant: 10 - 4 = 6. y's 0 stays and only the
        // text z is dropped, giving two keys.
        Map<String, MetricValue> later = new Arithmetic(a, new Constant(10), ArithmeticOp.REVERSE_MINUS).compute();
        assertEquals(6.0, later.get("service-uuid=x").getDouble());
        assertEquals(2, later.size());
        // Only y equals 0; z is left out, not counted as unequal.
        assertEquals(1, new Comparison(a, new Constant(0), ComparisonOp.EQUAL).compute().size());
    }

    @Test
    void versionsCompareByNumbersAndUnparsableOnesAreSkipped() {
        // Components compare as numbers, so 9 < 25, and the parenthesised suffix is ignored.
        assertTrue(Version.parse("3.9 (abc)").isOlderThan(Version.parse("3.25")));
        // An extra component makes 3.16.1 newer than 3.16.
        assertTrue(new Version(3, 16).isOlderThan(Version.parse("3.16.1")));
        assertNull(Version.parse("unknown"));
        Values versions = new Values();
        versions.put("service-uuid=a", "3.24 (1)", 1);
        versions.put("service-uuid=b", "3.25 (4fbbd59204)", 1);
        versions.put("service-uuid=c", "dev", 1);
        Map<String, MetricValue> old = new VersionCompare(versions, new VersionLiteral("3.25"), VersionOp.OLDER).compute();
        // b equals 3.25, so it is not older, and c's unparsable value is skipped, leaving only a.
        assertEquals(Arrays.asList("service-uuid=a"), Arrays.asList(old.keySet().toArray()));
    }
}

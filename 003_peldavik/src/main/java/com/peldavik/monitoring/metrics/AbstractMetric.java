package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$MetricStream$Builder;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.proto.Metrics$ValueSample$Builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Common part of all metrics: a name, a unit, a description and one value per label set
 * ("qualifier", e.g. ["device-id=7"]). A metric registers itself with MetricRegistry when it is
 * created. A view of a metric (made by bind, forLabel, withLabels, ...) shares the values of the
 * metric it was made from and adds its own labels to every value it touches; views are not
 * registered. Metrics with buckets keep a histogram per label set instead of a single value.
 */
public abstract class AbstractMetric {
    private final String name;
    private final Metrics$MetricDescription$Unit unit;
    private final String description;
    private final long[] buckets;
    private final ConcurrentMap<List<String>, Cell> cells;
    /** Labels of this view, empty for the metric itself. */
    protected final List<String> qualifier;

    protected AbstractMetric(String name, Metrics$MetricDescription$Unit unit, String description,
            long[] buckets) {
        this.name = name;
        this.unit = unit == null ? Metrics$MetricDescription$Unit.NO_UNIT : unit;
        this.description = description;
        this.buckets = buckets == null ? null : buckets.clone();
        this.cells = new ConcurrentHashMap<>();
        this.qualifier = Collections.emptyList();
        MetricRegistry.getInstance().add(this);
    }

    /** A metric known by name only, not registered (e.g. one collected from other services). */
    protected AbstractMetric(String name) {
        this.name = name;
        this.unit = Metrics$MetricDescription$Unit.NO_UNIT;
        this.description = "";
        this.buckets = null;
        this.cells = new ConcurrentHashMap<>();
        this.qualifier = Collections.emptyList();
    }

    /** A view of {@code of} with the given labels added to those of {@code of}. */
    protected AbstractMetric(AbstractMetric of, String... labels) {
        this.name = of.name;
        this.unit = of.unit;
        this.description = of.description;
        this.buckets = of.buckets;
        this.cells = of.cells;
        this.qualifier = of.labels(labels);
    }

    public String getName() {
        return name;
    }

    public Metrics$MetricDescription$Unit getUnit() {
        return unit;
    }

    protected String getDescription() {
        return description;
    }

    /**
     * The qualifier of this view plus the given labels. A label string may hold several labels
     * separated by commas ("a=1,b=2"); empty ones are skipped.
     */
    protected List<String> labels(String... extra) {
        return join(qualifier, extra);
    }

    /** base plus the given labels, see labels(). */
    protected static List<String> join(List<String> base, String... extra) {
        if (extra == null || extra.length == 0) {
            return base;
        }
        List<String> result = new ArrayList<>(base);
        for (String label : extra) {
            if (label == null) {
                continue;
            }
            for (String part : label.split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    private Cell cell(List<String> labels) {
        return cells.computeIfAbsent(labels, k -> new Cell(buckets));
    }

    protected void addTo(List<String> labels, double delta) {
        cell(labels).add(delta);
    }

    protected void setTo(List<String> labels, double value) {
        cell(labels).set(value);
    }

    protected void setText(List<String> labels, String text) {
        cell(labels).setText(text);
    }

    /** Adds a sample to the histogram of the label set (or to its value if there are no buckets). */
    protected void observe(List<String> labels, double sample) {
        cell(labels).observe(sample);
    }

    /** The value of the label set, 0 if it has none. For histograms the mean of all samples. */
    protected double valueOf(List<String> labels) {
        Cell cell = cells.get(labels);
        return cell == null ? 0 : cell.value();
    }

    protected String textOf(List<String> labels) {
        Cell cell = cells.get(labels);
        return cell == null ? null : cell.text();
    }

    protected boolean has(List<String> labels) {
        return cells.containsKey(labels);
    }

    protected void drop(List<String> labels) {
        cells.remove(labels);
    }

    /** Drops all values whose labels start with the qualifier of this view. */
    public void clear() {
        cells.keySet().removeIf(labels -> labels.size() >= qualifier.size()
                && labels.subList(0, qualifier.size()).equals(qualifier));
    }

    /** Current values by label set (histograms give their mean). */
    protected Map<List<String>, Double> values() {
        Map<List<String>, Double> result = new java.util.LinkedHashMap<>();
        for (Map.Entry<List<String>, Cell> e : cells.entrySet()) {
            result.put(e.getKey(), e.getValue().value());
        }
        return result;
    }

    /** The values of this metric as a stream, every qualifier prefixed by extraLabels. */
    Metrics$MetricStream toStream(List<String> extraLabels) {
        Metrics$MetricStream$Builder stream = Metrics$MetricStream.newBuilder().setName(name);
        for (Map.Entry<List<String>, Cell> e : cells.entrySet()) {
            List<String> q = new ArrayList<>(extraLabels);
            q.addAll(e.getKey());
            e.getValue().appendTo(stream, q);
        }
        return stream.build();
    }

    @Override
    public String toString() {
        return name + (qualifier.isEmpty() ? "" : qualifier.toString());
    }

    /** One value, text or histogram. */
    private static final class Cell {
        private final long[] bounds;
        private final long[] counts;
        private double value;
        private String text;
        private double sum;
        private long count;

        Cell(long[] bounds) {
            this.bounds = bounds;
            this.counts = bounds == null ? null : new long[bounds.length];
        }

        synchronized void add(double delta) {
            value += delta;
            text = null;
        }

        synchronized void set(double v) {
            value = v;
            text = null;
        }

        synchronized void setText(String t) {
            text = t;
        }

        synchronized void observe(double sample) {
            if (counts == null) {
                value = sample;
                return;
            }
            int i = Arrays.binarySearch(bounds, (long) Math.ceil(sample));
            i = i < 0 ? -i - 1 : i;
            if (i < counts.length) {
                counts[i]++;
            }
            sum += sample;
            count++;
        }

        synchronized double value() {
            if (counts != null) {
                return count == 0 ? 0 : sum / count;
            }
            return value;
        }

        synchronized String text() {
            return text != null ? text : String.valueOf(value);
        }

        synchronized void appendTo(Metrics$MetricStream$Builder stream, List<String> q) {
            if (counts == null) {
                Metrics$ValueSample$Builder sample = Metrics$ValueSample.newBuilder().addAllQualifier(q);
                if (text != null) {
                    sample.setTextValue(text);
                } else {
                    sample.setDoubleValue(value);
                }
                stream.addSample(sample);
                return;
            }
            // Cumulative bucket counts ("le=<bound>"), then the count and the sum of all samples.
            long cumulative = 0;
            for (int i = 0; i < bounds.length; i++) {
                cumulative += counts[i];
                stream.addSample(bucket(q, "le=" + bounds[i], cumulative));
            }
            stream.addSample(bucket(q, "le=+Inf", count));
            stream.addSample(bucket(q, "stat=sum", sum));
        }

        private static Metrics$ValueSample bucket(List<String> q, String label, double v) {
            return Metrics$ValueSample.newBuilder().addAllQualifier(q).addQualifier(label)
                    .setDoubleValue(v).build();
        }
    }
}

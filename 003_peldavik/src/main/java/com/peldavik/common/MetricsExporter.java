/*
 * Converts metric streams into one of three Prometheus exposition forms chosen by MetricsFormat.
 * write walks each stream, keeps the samples that carry a number together with their merged label
 * set, skips streams left with none, and renders the rest. The naming and labelling rules are
 * shared by all formats through toLabels, toName and escape. The exporter's labels are parsed once
 * in the constructor and copied into every sample's label map; a sample qualifier with the same
 * key overrides them.
 */
package com.peldavik.common;

import com.google.protobuf.CodedOutputStream;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes metric streams for Prometheus. A metric "/rpc_server/lookups" becomes
 * "rpc_server_lookups"; sample qualifiers of the form key=value and the exporter's own labels
 * (e.g. "service=metadata") become labels. Samples without a number are left out; a time series
 * contributes its latest value. All metrics are exported untyped.
 */
public class MetricsExporter {

    /** io.prometheus.client.MetricType.UNTYPED */
    private static final int UNTYPED = 3;

    /**
     * This map is never changed after construction; each sample works on its own copy, so a
     * qualifier "service=x" replaces the exporter's service label only for that sample.
     */
    private final Map<String, String> exporterLabels;

    public MetricsExporter(List<String> exporterConfig) {
        this.exporterLabels = toLabels(exporterConfig);
    }

    public void write(MetricsFormat format, List<Metrics$MetricStream> metrics, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        // Protobuf bytes reach out only at coded.flush(), while the text formats collect in the
        // StringBuilder and are written afterwards; the format is fixed for the call, so only one
        // of the two outputs is non-empty.
        CodedOutputStream coded = CodedOutputStream.newInstance(out);
        for (Metrics$MetricStream metric : metrics) {
            String name = toName(metric.getName());
            List<Map<String, String>> labelSets = new ArrayList<>();
            List<Double> values = new ArrayList<>();
            for (Metrics$ValueSample sample : metric.getSampleList()) {
                Double value = valueOf(sample);
                if (value != null) {
                    // The LinkedHashMap keeps the exporter labels first and then the qualifiers in
                    // their given order, and the output follows this order.
                    Map<String, String> labels = new LinkedHashMap<>(exporterLabels);
                    labels.putAll(toLabels(sample.getQualifierList()));
                    labelSets.add(labels);
                    values.add(value);
                }
            }
            // A stream whose samples all lack a number produces no TYPE line and no family.
            if (values.isEmpty()) {
                continue;
            }
            switch (format) {
            case PROMETHEUS_TEXT:
                text.append("# TYPE ").append(name).append(" untyped\n");
                for (int i = 0; i < values.size(); i++) {
                    text.append(name).append(labelText(labelSets.get(i))).append(' ')
                            .append(formatValue(values.get(i))).append('\n');
                }
                break;
            case PROTOBUF:
                byte[] family = encodeFamily(name, labelSets, values);
                // Each MetricFamily is prefixed with its length as a varint, which gives
                // length-delimited framing; a 300-byte family starts with the bytes 0xAC 0x02.
                coded.writeUInt32NoTag(family.length);
                coded.writeRawBytes(family);
                break;
            default:
                // This branch serves PROTOBUF_TEXT: the same messages as PROTOBUF, written in text
                // form with label names and values escaped.
                text.append("name: \"").append(name).append("\"\ntype: UNTYPED\n");
                for (int i = 0; i < values.size(); i++) {
                    text.append("metric {\n");
                    for (Map.Entry<String, String> label : labelSets.get(i).entrySet()) {
                        text.append("  label {\n    name: \"").append(escape(label.getKey())).append("\"\n    value: \"")
                                .append(escape(label.getValue())).append("\"\n  }\n");
                    }
                    text.append("  untyped {\n    value: ").append(formatValue(values.get(i))).append("\n  }\n}\n");
                }
                break;
            }
        }
        coded.flush();
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A MetricFamily: name = 1, type = 3, metric = 4 (Metric: label = 1, untyped = 5 {value = 1}). */
    private static byte[] encodeFamily(String name, List<Map<String, String>> labelSets, List<Double> values)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream family = CodedOutputStream.newInstance(bytes);
        family.writeString(1, name);
        family.writeEnum(3, UNTYPED);
        for (int i = 0; i < values.size(); i++) {
            // Each nested message goes into its own buffer first because writeByteArray needs the
            // finished bytes to write their length prefix; the flushes before toByteArray move
            // buffered bytes into the stream.
            ByteArrayOutputStream metricBytes = new ByteArrayOutputStream();
            CodedOutputStream metric = CodedOutputStream.newInstance(metricBytes);
            for (Map.Entry<String, String> label : labelSets.get(i).entrySet()) {
                ByteArrayOutputStream pairBytes = new ByteArrayOutputStream();
                CodedOutputStream pair = CodedOutputStream.newInstance(pairBytes);
                pair.writeString(1, label.getKey());
                pair.writeString(2, label.getValue());
                pair.flush();
                metric.writeByteArray(1, pairBytes.toByteArray());
            }
            ByteArrayOutputStream untypedBytes = new ByteArrayOutputStream();
            CodedOutputStream untyped = CodedOutputStream.newInstance(untypedBytes);
            untyped.writeDouble(1, values.get(i));
            untyped.flush();
            metric.writeByteArray(5, untypedBytes.toByteArray());
            metric.flush();
            family.writeByteArray(4, metricBytes.toByteArray());
        }
        family.flush();
        return bytes.toByteArray();
    }

    /**
     * A direct double value wins over a time series. For a series the last element is taken, so
     * values [3, 5, 8] yield 8. An empty series, or neither field, yields null and the sample is
     * dropped.
     */
    private static Double valueOf(Metrics$ValueSample sample) {
        if (sample.hasDoubleValue()) {
            return sample.getDoubleValue();
        }
        if (sample.hasTimeSeries() && sample.getTimeSeries().getValueCount() > 0) {
            return sample.getTimeSeries().getValue(sample.getTimeSeries().getValueCount() - 1);
        }
        return null;
    }

    /** "a=b" entries become labels; entries without '=' are labelled "qualifier". */
    private static Map<String, String> toLabels(List<String> entries) {
        Map<String, String> labels = new LinkedHashMap<>();
        if (entries != null) {
            for (String entry : entries) {
                // eq > 0 requires a non-empty key, so "=x" and "plain" both end up under
                // "qualifier" and a later one overwrites an earlier one. "a=b=c" gives key a and
                // value "b=c". Keys pass through toName, values stay unchanged.
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    labels.put(toName(entry.substring(0, eq)), entry.substring(eq + 1));
                } else if (!entry.isEmpty()) {
                    labels.put("qualifier", entry);
                }
            }
        }
        return labels;
    }

    private static String toName(String metricName) {
        // "/rpc_server/lookups" becomes "rpc_server_lookups"; "/9p-x" becomes "9p_x" and then
        // "_9p_x" because it starts with a digit; an empty name becomes "_".
        String name = metricName.startsWith("/") ? metricName.substring(1) : metricName;
        name = name.replaceAll("[^a-zA-Z0-9_:]", "_");
        return name.isEmpty() || Character.isDigit(name.charAt(0)) ? "_" + name : name;
    }

    private static String labelText(Map<String, String> labels) {
        if (labels.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> label : labels.entrySet()) {
            // A length of 1, just the opening brace, marks the first label, giving
            // {service="metadata",op="read"}.
            sb.append(sb.length() == 1 ? "" : ",").append(label.getKey()).append("=\"").append(escape(label.getValue()))
                    .append('"');
        }
        return sb.append('}').toString();
    }

    private static String escape(String value) {
        // Backslashes are escaped first, so those added for quotes and newlines are not doubled
        // again: a"b becomes a\"b, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String formatValue(double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        } else if (Double.isInfinite(value)) {
            return value > 0 ? "+Inf" : "-Inf";
        }
        // Whole values below 1e15 in magnitude print without a fraction, and the long cast is
        // exact in that range: 42.0 gives "42" and 1e7 gives "10000000". 2.5 gives "2.5", and 1e15
        // gives "1.0E15".
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }
}

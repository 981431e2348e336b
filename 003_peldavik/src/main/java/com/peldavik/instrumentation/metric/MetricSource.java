package com.peldavik.instrumentation.metric;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.TimingConstants;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.metrics.MetricListener;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$MetricStream$Builder;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSource$PollResponse;
import com.peldavik.proto.MetricsDataSource$PollResponse$Builder;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.MetricsDataSourceServiceSkeleton;
import com.peldavik.rpc.RpcCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The metric values of all services, as the registry collects them: a fetcher polls the
 * MetricsDataSource of every service and of this process in rounds, keeps the latest sample of
 * each metric and label set, and then tells the listeners (alert sensors, collectors). The
 * collected values are served again through MetricsDataSource.
 */
public class MetricSource extends MetricsDataSourceServiceSkeleton {
    /** Latest sample per metric name and qualifier. */
    private final ConcurrentMap<String, ConcurrentMap<List<String>, MetricValue>> samples =
            new ConcurrentHashMap<>();
    private final List<MetricListener> listeners = new CopyOnWriteArrayList<>();
    private volatile long lastFetcherStartMillis;
    private ScheduledFuture fetcher;

    /** The values of a metric keyed by the given labels. */
    public Metric getMetric(String name, String... keys) {
        return new Metric(this, name, keys);
    }
    public MetricValue metric(String name, String key) {
        return new MetricValue(getMetric(name, key));
    }

    /** Adds a listener and has it evaluate the values known so far. */
    public void register(MetricListener listener) {
        listeners.add(listener);
        listener.evaluate();
    }

    public void addListener(MetricListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MetricListener listener) {
        listeners.remove(listener);
    }

    /** When the current fetcher started, 0 before it has. */
    public long getLastFetcherStartMillis() {
        return lastFetcherStartMillis;
    }

    /**
     * Starts fetching: every report interval the local metrics (with localLabels added) and those
     * of the services the supplier names are polled, then the listeners are told.
     */
    public synchronized void start(ScheduledExecutorService executor, List<String> localLabels,
            Supplier<Collection<MetricsDataSourceServiceClient>> services) {
        lastFetcherStartMillis = TimeSync.getMillis();
        long interval = TimingConstants.REPORT_INTERVAL.getInMs();
        fetcher = executor.scheduleAtFixedRate(() -> fetch(localLabels, services.get()), 0,
                interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdown() {
        if (fetcher != null) {
            fetcher.cancel(false);
        }
    }

    /** One round: poll all sources, store what they report, tell the listeners. */
    public void fetch(List<String> localLabels, Collection<MetricsDataSourceServiceClient> services) {
        update(MetricRegistry.getInstance().getMetrics(localLabels, Collections.emptyList()));
        for (MetricsDataSourceServiceClient service : services) {
            try {
                update(service.poll(MetricsDataSource$PollRequest.newBuilder().build()).getStreamList());
            } catch (Exception e) { // also the PBRPCException poll throws: the fetcher runs on
                Logging.logMessage(Logging.LEVEL_INFO, this, "Fetching metrics from %s failed: %s",
                        service, e.toString());
            }
        }
        refresh();
    }

    /**
     * Stores the samples of the given streams, stamped with the current time. The streams are one
     * report: for each metric they name, they replace the samples the same services reported
     * before, so a sample a service no longer reports is gone.
     */
    public void update(Collection<Metrics$MetricStream> streams) {
        long now = TimeSync.getMillis();
        Set<String> services = new HashSet<>();
        for (Metrics$MetricStream stream : streams) {
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                services.add(serviceOf(sample.getQualifierList()));
            }
        }
        Set<String> replaced = new HashSet<>();
        for (Metrics$MetricStream stream : streams) {
            ConcurrentMap<List<String>, MetricValue> byLabels =
                    samples.computeIfAbsent(stream.getName(), n -> new ConcurrentHashMap<>());
            if (replaced.add(stream.getName())) {
                byLabels.keySet().removeIf(labels -> services.contains(serviceOf(labels)));
            }
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                List<String> labels = Collections.unmodifiableList(
                        new ArrayList<>(sample.getQualifierList()));
                Object value = sample.hasTextValue() ? sample.getTextValue()
                        : (Object) sample.getDoubleValue();
                byLabels.put(labels, new MetricValue(labels, value, now));
            }
        }
    }

    /** The service-uuid label of a sample, "" for none. */
    private static String serviceOf(List<String> labels) {
        for (String label : labels) {
            if (label.startsWith("service-uuid=")) {
                return label;
            }
        }
        return "";
    }

    /** Has all listeners evaluate the current values. */
    public void refresh() {
        for (MetricListener listener : listeners) {
            try {
                listener.evaluate();
            } catch (RuntimeException e) {
                Logging.logError(Logging.LEVEL_WARN, this, e);
            }
        }
    }

    /**
     * The samples of a metric that carry all key labels, keyed by those ("device-id=7"). Samples
     * with the same key are added up (the latest text wins); a merged value keeps the labels its
     * samples have in common and the latest time.
     */
    public Map<String, MetricValue> compute(String name, String... keys) {
        Map<String, MetricValue> result = new LinkedHashMap<>();
        Map<List<String>, MetricValue> byLabels = samples.get(name);
        if (byLabels == null) {
            return result;
        }
        for (MetricValue sample : byLabels.values()) {
            StringBuilder key = new StringBuilder();
            for (String k : keys) {
                String v = sample.getLabel(k);
                if (v == null) {
                    key = null;
                    break;
                }
                key.append(key.length() == 0 ? "" : ",").append(k).append('=').append(v);
            }
            if (key != null) {
                result.merge(key.toString(), sample, MetricSource::merge);
            }
        }
        return result;
    }

    private static MetricValue merge(MetricValue a, MetricValue b) {
        List<String> common = new ArrayList<>(a.getLabels());
        common.retainAll(b.getLabels());
        MetricValue latest = a.getTimestamp() >= b.getTimestamp() ? a : b;
        Object value = a.getValue() instanceof Double && b.getValue() instanceof Double
                ? (Object) (a.getDouble() + b.getDouble()) : latest.getValue();
        return new MetricValue(common, value, latest.getTimestamp());
    }

    /** Serves the collected samples of the requested metrics (all if none is named). */
    @Override
    public void poll(MetricsDataSource$PollRequest request, RpcCall call) throws ErrorResponseException {
        MetricsDataSource$PollResponse$Builder response = MetricsDataSource$PollResponse.newBuilder();
        for (Map.Entry<String, ConcurrentMap<List<String>, MetricValue>> e : samples.entrySet()) {
            if (request.getMetricCount() > 0 && !request.getMetricList().contains(e.getKey())) {
                continue;
            }
            Metrics$MetricStream$Builder stream = Metrics$MetricStream.newBuilder().setName(e.getKey());
            for (MetricValue value : e.getValue().values()) {
                if (value.getValue() instanceof String) {
                    stream.addSampleBuilder().addAllQualifier(value.getLabels())
                            .setTextValue((String) value.getValue());
                } else {
                    stream.addSampleBuilder().addAllQualifier(value.getLabels())
                            .setDoubleValue(value.getDouble());
                }
            }
            response.addStream(stream);
        }
        call.sendResponse(response.build(), null);
    }
}

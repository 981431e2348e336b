package com.peldavik.instrumentation.metrics;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.monitoring.metrics.MetricsService;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSource$PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceSkeleton;
import com.peldavik.rpc.RpcCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The MetricsDataSource of a service: answers polls with the values of the metrics of this
 * process, every value labeled with the service's labels (e.g. "service-uuid=...",
 * "hostname=...").
 */
public class ServiceMetrics extends MetricsDataSourceServiceSkeleton implements MetricsService {
    private final List<String> labels;

    public ServiceMetrics(String... labels) {
        this.labels = Collections.unmodifiableList(Arrays.asList(labels));
    }

    public List<String> getLabels() {
        return labels;
    }

    @Override
    public List<String> getExporterConfig() {
        return labels;
    }

    /** Sends the requested metrics, all if the request names none. */
    @Override
    public void poll(MetricsDataSource$PollRequest request, RpcCall call) throws ErrorResponseException {
        call.sendResponse(MetricsDataSource$PollResponse.newBuilder()
                .addAllStream(MetricRegistry.getInstance().getMetrics(labels, request.getMetricList()))
                .build(), null);
    }
}

/*
 * Serves a status page that dumps current metrics: render polls the metrics service with an empty
 * poll request, writes the text form of the returned response as HTML, and turns any failure into
 * an IOException.
 */
package com.peldavik.instrumentation;

import com.peldavik.rpc.RpcResult;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSourceServiceSkeleton;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Status page module which provides the current metrics dump in protocol buffer
 * format.
 */
public class RawMetricsEndpoint extends StatusModule {
    private final MetricsDataSourceServiceSkeleton metricsService;

    public RawMetricsEndpoint(MetricsDataSourceServiceSkeleton metricsService) {
        this.metricsService = metricsService;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        StringBuilder result = new StringBuilder();

        // The poll call fills this result object, and getResponse reads back what it stored.
        RpcResult data = RpcResult.create();
        try {
            metricsService.poll(MetricsDataSource$PollRequest.newBuilder().build(), data);
            result.append(data.getResponse().toString());

            HtmlWriter.writeHtml(response, result.toString());
        } catch (Throwable throwable) {
            // Throwable is caught because render may only throw IOException, so errors, including
            // those from writing HTML, reach the caller wrapped with their cause.
            throw new IOException(throwable);
        }
    }

    @Override
    public String getTitle() {
        return "Monitoring Metrics (raw)";
    }

    @Override
    public String getPath() {
        return "/metrics/raw";
    }

    @Override
    public boolean isPublic() {
        return true;
    }
}

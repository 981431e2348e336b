/*
 * Picks a metrics format from the request's Accept header, sets the matching Content-Type, and
 * streams every metric from the MetricRegistry singleton through the exporter into the response
 * body. Text format 0.0.4 is the default; a protobuf variant is chosen only when the header names
 * both the protobuf MIME type and the MetricFamily proto parameter.
 */
package com.peldavik.statuspage;

import com.peldavik.common.MetricsExporter;
import com.peldavik.common.MetricsFormat;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.monitoring.metrics.MetricsService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Serves monitoring metrics in Prometheus text or protobuf format, depending on the Accept header. */
public class PrometheusMetricsPage extends StatusModule {
    private final MetricsExporter exporter;

    private static final String PROTOBUF_MIME_TYPE = "application/vnd.google.protobuf";
    private static final String PROTOBUF_PROTO_PARAM =
            "proto=io.prometheus.client.MetricFamily";
    private static final String ENCODING_DELIMITED_PARAM = "encoding=delimited";
    private static final String ENCODING_TEXT_PARAM = "encoding=text";

    public PrometheusMetricsPage(MetricsService service) {
        // Built once from the service's exporter config and reused for every request.
        exporter = new MetricsExporter(service.getExporterConfig());
    }

    @Override
    public void render(String prefix, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            MetricsFormat format = MetricsFormat.PROMETHEUS_TEXT;
            String contentType = "text/plain; version=0.0.4";

            final String acceptHeader = request.getHeader("Accept");
            final String accepted = acceptHeader != null ?
                acceptHeader : "";
            // These are plain substring checks, so order, spacing and quality values in the header
            // are ignored; a missing header becomes empty and falls back to text.
            final boolean protobufAccepted = accepted.contains(PROTOBUF_MIME_TYPE) &&
                accepted.contains(PROTOBUF_PROTO_PARAM);
            // Delimited wins when both encodings appear; for example
            // "application/vnd.google.protobuf; proto=io.prometheus.client.MetricFamily;
            // encoding=delimited" selects PROTOBUF, while the same header with only encoding=text
            // selects PROTOBUF_TEXT.
            if (protobufAccepted && accepted.contains(ENCODING_DELIMITED_PARAM)) {
                format = MetricsFormat.PROTOBUF;
                contentType = String.join("; ", PROTOBUF_MIME_TYPE,
                    PROTOBUF_PROTO_PARAM, ENCODING_DELIMITED_PARAM);
            } else if (protobufAccepted && accepted.contains(ENCODING_TEXT_PARAM)) {
                format = MetricsFormat.PROTOBUF_TEXT;
                contentType = String.join("; ", PROTOBUF_MIME_TYPE,
                    PROTOBUF_PROTO_PARAM, ENCODING_TEXT_PARAM);
            }

            // Header and status are set before the output stream is fetched and written, because a
            // servlet response ignores header changes once the body is committed.
            response.addHeader("Content-Type", contentType);
            response.setStatus(HttpServletResponse.SC_OK);
            final OutputStream responseStream = response.getOutputStream();
            exporter.write(format, MetricRegistry.getInstance().getMetrics(), responseStream);
            responseStream.flush();
            responseStream.close();
        } catch (Exception e) {
            // Every failure, including one thrown by the exporter partway through writing, reaches
            // the caller as an IOException wrapping the original.
            throw new IOException(e);
        }
    }

    @Override
    public String getTitle() {
        return "Monitoring metrics (Prometheus format)";
    }

    @Override
    public String getPath() {
        return "/prometheus";
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public boolean isPublic() {
        return true;
    }
}

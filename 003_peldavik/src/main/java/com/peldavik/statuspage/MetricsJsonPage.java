package com.peldavik.statuspage;

import com.peldavik.foundation.jsonrpc.JsonMessageConverter;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.Metrics$MetricStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All metrics of the process as a JSON array of metric streams (the same data the Prometheus page
 * exports, for scripts and support dumps). The service's metric labels are added to every stream's
 * labels by the registry; the page only formats.
 */
public class MetricsJsonPage extends StatusModule {

  private final List<String> labels;

  /** service: whose labels (e.g. service uuid) are asked for; may be null for none. */
  public MetricsJsonPage(com.peldavik.instrumentation.metrics.ServiceMetrics service) {
    this.labels = service == null ? java.util.Collections.emptyList() : service.getLabels();
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    JsonMessageConverter converter = new JsonMessageConverter();
    StringBuilder json = new StringBuilder("[");
    boolean first = true;
    for (Metrics$MetricStream stream : MetricRegistry.getInstance().getMetrics(labels,
        java.util.Collections.emptyList())) {
      if (!first) {
        json.append(",\n");
      }
      first = false;
      json.append(converter.toJson(stream));
    }
    json.append("]\n");
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("application/json; charset=utf-8");
    response.setContentLength(bytes.length);
    try (OutputStream out = response.getOutputStream()) {
      out.write(bytes);
    }
  }

  @Override
  public String getTitle() {
    return "Metrics (JSON)";
  }

  @Override
  public String getPath() {
    return "/metrics_json";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}

/*
 * render builds a single HTML string and hands it to HtmlWriter. The string holds a heading, the
 * ServiceMetrics labels, and a table row for each sample of each stream the shared MetricRegistry
 * instance returns. getTitle, getPath and isPublic give the module its title, its path /metrics
 * and its public flag.
 */
package com.peldavik.instrumentation;

import com.google.common.html.HtmlEscapers;
import com.peldavik.instrumentation.metrics.ServiceMetrics;
import com.peldavik.monitoring.metrics.MetricRegistry;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Status page module listing the current values of all metrics of the service. */
public class MetricsPage extends StatusModule {
    private final ServiceMetrics metrics;

    public MetricsPage(ServiceMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Labels appear comma-separated in one paragraph above the table.
        StringBuilder page = new StringBuilder("<h2>Metrics</h2><p>")
                .append(esc(String.join(", ", metrics.getLabels())))
                .append("</p><table class=\"mainTable\">");
        for (Metrics$MetricStream stream : MetricRegistry.getInstance()
                .getMetrics(Collections.emptyList(), Collections.emptyList())) {
            for (Metrics$ValueSample sample : stream.getSampleList()) {
                // Each row holds the stream name, the sample's qualifiers joined by commas, and
                // its value. A sample with a text value shows that text; any other shows its
                // double through String.valueOf, so a count of 5 reads 5.0.
                page.append("<tr><td>").append(esc(stream.getName()))
                        .append("</td><td>")
                        .append(esc(String.join(",", sample.getQualifierList())))
                        .append("</td><td>")
                        .append(esc(sample.hasTextValue() ? sample.getTextValue()
                                : String.valueOf(sample.getDoubleValue())))
                        .append("</td></tr>");
            }
        }
        page.append("</table>");
        HtmlWriter.writeHtml(response, page.toString());
    }

    private static String esc(String text) {
        // All text from metrics goes through Guava's HTML escaper, so names or values containing
        // characters like < or & show as text instead of markup.
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    @Override
    public String getTitle() {
        return "Monitoring Metrics";
    }

    @Override
    public String getPath() {
        return "/metrics";
    }

    @Override
    public boolean isPublic() {
        return true;
    }
}

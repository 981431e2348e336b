/*
 * Status page at /sensors that lists the monitoring rules from the AlertRuleRegistry in an HTML
 * table, with one row per rule holding its sensor identifier and the details its instance appends;
 * isPublic returns false.
 */
package com.peldavik.alert;

import com.peldavik.monitoring.alerts.AlertRuleRegistry;
import com.peldavik.monitoring.alerts.MonitoringRule;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SensorsPage extends StatusModule {

    private final AlertRuleRegistry monitor;

    public SensorsPage(AlertRuleRegistry monitor) {
        this.monitor = monitor;
    }

    @Override
    public void render(String resource, HttpServletRequest request, HttpServletResponse response) {
        // The whole page, header, table and footer, is built in one StringBuilder and written to
        // the response only at the end, in a single writeHtml call.
        StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());

        List<MonitoringRule> rules = monitor.getRules();
        builder.append("<table class=\"mainTable\">\n");
        for (MonitoringRule rule : rules) {
            builder.append("<tr class=\"mainTable\"><td>" +
                    rule.getInstance().getSensor().getIdentifier());
            builder.append("</td><td>");
            // appendDetails writes straight into the shared builder, so its output lands inside
            // this cell, between the appends on either side.
            rule.getInstance().appendDetails(builder);
            builder.append("</td></tr>");
        }
        builder.append("</table>\n");

        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Monitoring Sensors";
    }

    @Override
    public String getPath() {
        return "/sensors";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

}

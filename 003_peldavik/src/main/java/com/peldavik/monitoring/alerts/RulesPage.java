/*
 * Renders an HTML status page with two tables: the alerts the alert store reports as active, and
 * every rule in the registry. The rules table is drawn from one registry snapshot, while each
 * alert's rule is looked up by the identifier the alert carries. Sensor messages and descriptions
 * are expanded through MessageTemplate with the sensor's parameters, and the finished page is
 * written in one piece through HtmlWriter.
 */
package com.peldavik.monitoring.alerts;

import com.google.common.collect.Maps;
import com.peldavik.alerts.Alert;
import com.peldavik.alerts.AlertStore;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RulesPage extends StatusModule {

    private final AlertRuleRegistry registry;
    private final AlertStore alertStore;

    public RulesPage(AlertRuleRegistry registry, AlertStore alertStore) {
        this.registry = registry;
        this.alertStore = alertStore;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Snapshot taken before the alerts table is built; rules are listed from it in identifier
        // order.
        List<MonitoringRule> rules = registry.getRules();
        StringBuilder buf = new StringBuilder();
        HtmlWriter.writeHeader(buf, getTitle());
        buf.append("<h2>Active Alerts</h2><table class=\"mainTable\">\n");
        for (Alert alert : alertStore.getActiveAlerts()) {
            buf.append("<tr class=\"mainTable\" align=\"top\"><td>");
            buf.append(alert.getAlertIdentifier());
            buf.append("</td><td>");
            buf.append(alert.getAlertState() + " for " + alert.getDurationSeconds() + " secs");
            buf.append("</td><td>");
            buf.append(alert.getRuleIdentifier());
            buf.append("</td><td>");
            // Each active alert must name a registered rule: getRule returns null otherwise and
            // rule.getSensor() throws NullPointerException.
            MonitoringRule rule = registry.getRule(alert.getRuleIdentifier());
            // One formatted message per affected entity, appended without a separator; each
            // entity's map is passed together with the sensor parameters.
            for (Map<String, String> params : alert.getAffectedEntities(false)) {
                buf.append(com.peldavik.monitoring.templates.MessageTemplate.format(rule.getSensor().getSensor().getMessage(), params, rule.getSensor().getParameters()));
            }
            buf.append("</td></tr>\n");
        }
        buf.append("</table>");
        buf.append("<h2>Rules</h2><table class=\"mainTable\">\n");
        for (MonitoringRule rule : rules) {
            buf.append("<tr class=\"mainTable\" align=\"top\"><td>");
            buf.append(rule.getIdentifier());
            buf.append("</td><td>");
            buf.append(rule.getSensor().getSensor().getIdentifier());
            buf.append("</td><td>");
            // Formatted with an empty map since no entity applies here, leaving only the sensor
            // parameters for the template.
            buf.append(com.peldavik.monitoring.templates.MessageTemplate.format(rule.getSensor().getSensor().getDescription(), Maps.<String, String>newHashMap(), rule.getSensor().getParameters()));
            buf.append("</td><td>");
            // Prints "Sensor: true" when the sensor currently reports any violation, "Sensor:
            // false" otherwise.
            buf.append("Sensor: " + !rule.getSensor().getViolations().isEmpty());
            buf.append("</td><td>\n");
            buf.append("<pre>\n");
            buf.append(rule.getDescriptor());
            buf.append("</pre>\n");
            buf.append("</td></tr>");
        }
        buf.append("</table>");
        HtmlWriter.writeFooter(buf);
        HtmlWriter.writeHtml(response, buf.toString());
    }

    @Override
    public String getTitle() {
        return "Monitoring Rules";
    }

    @Override
    public String getPath() {
        return "/rules";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}

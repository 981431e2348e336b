/*
 * Shows two tables, alerts and alert rules, both filled by load(), which runs at construction and
 * again after each successful alert action. Ticking a checkbox in the alerts table adds that Alert
 * to a shared selection set. The Actions menu reads that set to decide whether its entries are
 * enabled and which alerts to act on. Silence and Acknowledge each send one request per selected
 * alert. Redrawing the alerts table empties the selection, since the new checkboxes start
 * unticked.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.alerts.Alert;
import com.peldavik.ui.webconsole.shared.alerts.AlertRule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The firing and silenced alerts with their actions (silence for a day, acknowledge), and the
 * alert rules they come from.
 */
public class AlertsScreen extends Composite {
  /**
   * 24 * 3600 = 86400 seconds, one day, passed to silenceAlert as the silence duration.
   */
  private static final long SILENCE_S = 24 * 3600;

  /**
   * Menu keys of the two actions; getKey returns the constant's name, e.g. "SILENCE".
   */
  private enum AlertAction implements MenuKey {
    SILENCE,
    ACKNOWLEDGE;

    @Override
    public String getKey() {
      return name();
    }
  }

  private final ConsoleContext context;
  private final ListTable alertsTable = new ListTable("", "Severity", "Rule", "State", "Since",
      "Entity", "Message", "Suggested action");
  private final ListTable rulesTable = new ListTable("Rule", "Enabled", "Alert after");
  /**
   * Alerts whose checkboxes are ticked, in the order they were ticked; showAlerts empties it on
   * every redraw.
   */
  private final Set<Alert> selection = new LinkedHashSet<>();

  public AlertsScreen(final ConsoleContext context) {
    this.context = context;
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Alerts");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    SidebarMenu actions = new SidebarMenu(new Label("Actions \u25BE"),
        new Label("Actions \u25BE")) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        // Both actions are enabled or disabled together: they need at least one selected alert and
        // full access to the alert rules feature.
        boolean enabled = !selection.isEmpty() && context.getUserPrivileges().hasAccessToFeature(
            UserPrivileges.UiFeature.ALERT_RULES, UserPrivileges.AccessType.FULL);
        List<MenuEntry> entries = new ArrayList<>();
        entries.add(new MenuEntry(AlertAction.SILENCE, "Silence for a day", enabled));
        entries.add(new MenuEntry(AlertAction.ACKNOWLEDGE, "Acknowledge", enabled));
        return entries;
      }
    };
    actions.addStyleName(APPStyle.getCss().actionsMenu());
    actions.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        // Each selected alert gets its own request and its own reload on success, so three
        // selected alerts lead to three service calls and up to three reloads.
        for (Alert alert : selection) {
          ConsoleContext.Receiver<Void> reload = new ConsoleContext.Receiver<Void>() {
            @Override
            public void onResult(Void result) {
              load();
            }
          };
          // Any key other than SILENCE is handled as acknowledge.
          if (event.getValue() == AlertAction.SILENCE) {
            context.getService().silenceAlert(alert, SILENCE_S, context.callback(reload));
          } else {
            context.getService().acknowledgeAlert(alert, context.callback(reload));
          }
        }
      }
    });
    panel.add(actions);
    panel.add(alertsTable);
    Label rulesTitle = new Label("Rules");
    rulesTitle.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(rulesTitle);
    panel.add(rulesTable);
    initWidget(panel);
    load();
  }

  /**
   * The two requests are independent, so either table may be filled first; the rules table is
   * cleared only when its own reply arrives.
   */
  private void load() {
    context.getService().getAlerts(context.callback(
        new ConsoleContext.Receiver<ArrayList<Alert>>() {
          @Override
          public void onResult(ArrayList<Alert> alerts) {
            showAlerts(alerts);
          }
        }));
    context.getService().getAlertRules(context.callback(
        new ConsoleContext.Receiver<ArrayList<AlertRule>>() {
          @Override
          public void onResult(ArrayList<AlertRule> rules) {
            rulesTable.clearRows();
            for (AlertRule rule : rules) {
              rulesTable.addRow(rule.getRuleIdentifier(), rule.isEnabled() ? "yes" : "no",
                  Tools.formatSeconds(rule.getAlertAfterSeconds(), false));
            }
          }
        }));
  }

  /**
   * The selection is cleared together with the rows so that it matches the new, unticked
   * checkboxes; otherwise actions would target alerts that no longer show as selected.
   */
  private void showAlerts(List<Alert> alerts) {
    alertsTable.clearRows();
    selection.clear();
    for (final Alert alert : alerts) {
      CheckBox select = new CheckBox();
      select.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          if (event.getValue()) {
            selection.add(alert);
          } else {
            selection.remove(alert);
          }
        }
      });
      // Joins the qualifiers as "key value" pairs separated by ", ", e.g. volume v1 and device d2
      // give "volume v1, device d2"; an alert with no qualifiers gets an empty cell.
      StringBuilder entity = new StringBuilder();
      for (Map.Entry<String, String> qualifier : alert.getQualifiers().entrySet()) {
        entity.append(entity.length() == 0 ? "" : ", ").append(qualifier.getKey()).append(' ')
            .append(qualifier.getValue());
      }
      String state = alert.getState();
      // Only a SILENCED alert with a positive end time gets " until" plus that time; these
      // timestamps are in seconds and are multiplied by 1000 to get milliseconds for formatting.
      if ("SILENCED".equals(state) && alert.getSilencedUntilTimestampS() > 0) {
        state += " until " + Tools.formatToDateMedium(alert.getSilencedUntilTimestampS() * 1000);
      }
      alertsTable.addRow(select, alert.getSeverity(), alert.getRuleIdentifier(), state,
          Tools.formatToDateMedium(alert.getFiringSinceTimestampS() * 1000), entity.toString(),
          alert.getMessage(), alert.getSuggestedAction());
    }
  }
}

/*
 * Keeps the latest health status, device, alert and migration inputs, and after any setter
 * recomputes the dot's style and tooltip from all of them. Each problem found adds a line to the
 * tooltip. Any problem sets the degraded style. With no problems, a missing or failed health
 * answer sets the unknown style. With neither style set, the dot keeps its base look.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A dot beside the cluster name: green when the system is healthy, orange when it is degraded
 * or needs attention (actionable devices, firing alerts), grey when the health manager could not
 * be asked. The tooltip says why.
 */
public class SystemHealthIndicator extends Composite {
  private final Label dot = new Label("\u25CF");
  private HealthManagerStatus status;
  private boolean healthManagerFailed;
  private int actionableDevices;
  private AlertsCounter alerts;
  private boolean migrating;

  public SystemHealthIndicator() {
    dot.addStyleName(APPStyle.getCss().healthDot());
    initWidget(dot);
    // Runs once with every input unset, so the dot starts as unknown with the tooltip "System
    // health unknown".
    update();
  }

  public void setHealthStatus(HealthManagerStatus status, boolean healthManagerFailed) {
    this.status = status;
    this.healthManagerFailed = healthManagerFailed;
    update();
  }

  public void setActionableDevices(int actionableDevices) {
    this.actionableDevices = actionableDevices;
    update();
  }

  public void setAlerts(AlertsCounter alerts) {
    this.alerts = alerts;
    update();
  }

  public void setMigrationState(boolean migrating) {
    this.migrating = migrating;
    update();
  }

  private void update() {
    List<String> problems = new ArrayList<>();
    // Only DEGRADED adds lines here. For example, DEGRADED with reason "disk full", 2 actionable
    // devices and 3 firing alerts gives four tooltip lines: "System degraded", "disk full", "2
    // devices need attention" and "3 alerts firing".
    if (status != null && status.getSystemHealth() == HealthManagerStatus.SystemHealth.DEGRADED) {
      problems.add("System degraded");
      problems.addAll(status.getReasons());
    }
    if (actionableDevices > 0) {
      problems.add(actionableDevices + " devices need attention");
    }
    if (alerts != null && alerts.getTotal() > 0) {
      problems.add(alerts.getTotal() + " alerts firing");
    }
    if (migrating) {
      problems.add("Migration in progress");
    }
    // The health is also unknown when a status is present but the failed flag is set.
    boolean unknown = healthManagerFailed || status == null;
    // Problems take precedence over unknown: the unknown style is set only when there is nothing
    // else to report. Each call sets or clears both styles.
    dot.setStyleName(APPStyle.getCss().healthDotUnknown(), unknown && problems.isEmpty());
    dot.setStyleName(APPStyle.getCss().healthDotDegraded(), !problems.isEmpty());
    if (!problems.isEmpty()) {
      StringBuilder title = new StringBuilder();
      for (String problem : problems) {
        title.append(title.length() == 0 ? "" : "\n").append(problem);
      }
      dot.setTitle(title.toString());
    } else {
      dot.setTitle(unknown ? "System health unknown" : "System healthy");
    }
  }
}

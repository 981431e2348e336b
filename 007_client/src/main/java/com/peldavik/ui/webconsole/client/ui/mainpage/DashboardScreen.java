/*
 * Shows the start page: a line with the system health and its reasons, and a small table counting
 * services and devices. The constructor builds the widgets and then sends three independent
 * service requests. Each answer arrives through the context's callback wrapper and fills only its
 * own part of the page. The table rows are appended in the order the answers arrive, so the
 * Services and Devices rows can appear in either order.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.List;

/**
 * The start page: system health with its reasons, and how many services and devices are
 * available.
 */
public class DashboardScreen extends Composite {
  /**
   * Shows a dash until the health answer arrives.
   */
  private final Label health = new Label("System health: \u2014");
  private final FlowPanel reasons = new FlowPanel();
  /**
   * The columns are row name, total and unavailable; the first header is left empty.
   */
  private final ListTable counts = new ListTable("", "Total", "Unavailable");

  public DashboardScreen(ConsoleContext context) {
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Dashboard");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    health.addStyleName(APPStyle.getCss().label14_21_M());
    panel.add(health);
    panel.add(reasons);
    panel.add(counts);
    initWidget(panel);

    context.getService().getHealthStatus(context.callback(
        new ConsoleContext.Receiver<HealthManagerStatus>() {
          @Override
          public void onResult(HealthManagerStatus status) {
            // A null status reads "unknown"; otherwise the enum name is lower-cased, so DEGRADED
            // becomes "degraded".
            health.setText("System health: "
                + (status == null ? "unknown" : status.getSystemHealth().name().toLowerCase()));
            // Clearing first keeps a repeated answer from stacking its reasons under the old ones.
            reasons.clear();
            if (status != null) {
              for (String reason : status.getReasons()) {
                reasons.add(new Label("\u2022 " + reason));
              }
            }
          }
        }));
    context.getService().getServices(context.callback(
        new ConsoleContext.Receiver<java.util.ArrayList<ServiceDescriptor>>() {
          @Override
          public void onResult(java.util.ArrayList<ServiceDescriptor> services) {
            int unavailable = 0;
            for (ServiceDescriptor service : services) {
              // A service counts as unavailable only when isAvailable() is false; three services
              // with one unavailable give the row "Services, 3, 1".
              unavailable += service.isAvailable() ? 0 : 1;
            }
            counts.addRow("Services", services.size(), unavailable);
          }
        }));
    context.getService().getDevices(context.callback(
        new ConsoleContext.Receiver<java.util.ArrayList<DeviceDescriptor>>() {
          @Override
          public void onResult(java.util.ArrayList<DeviceDescriptor> devices) {
            counts.addRow("Devices", devices.size(), countUnavailable(devices));
          }
        }));
  }

  /**
   * Counts every device whose status is anything other than ONLINE; an empty list gives 0.
   */
  private static int countUnavailable(List<DeviceDescriptor> devices) {
    int unavailable = 0;
    for (DeviceDescriptor device : devices) {
      if (device.getStatus() != DeviceDescriptor.DeviceStatus.ONLINE) {
        unavailable++;
      }
    }
    return unavailable;
  }
}

/*
 * Fetches all devices once at construction and builds one section per host: a header with the host
 * name and a GroupSummaryWidget, then a ListTable of that host's devices. Devices are grouped by
 * host name in a LinkedHashMap, so hosts appear in the order their first device arrives. Within a
 * host, devices keep the order they arrived in.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices, grouped by server: a summary row per server, then its devices.
 */
public class DevicesScreen extends Composite {
  /**
   * Row height passed to each host's GroupSummaryWidget.
   */
  private static final int SUMMARY_ROW_HEIGHT = 32;

  private final FlowPanel groupsPanel = new FlowPanel();

  public DevicesScreen(ConsoleContext context) {
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Devices");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    panel.add(groupsPanel);
    initWidget(panel);
    context.getService().getDevices(context.callback(
        new ConsoleContext.Receiver<ArrayList<DeviceDescriptor>>() {
          @Override
          public void onResult(ArrayList<DeviceDescriptor> devices) {
            show(devices);
          }
        }));
  }

  private void show(List<DeviceDescriptor> devices) {
    // Earlier groups are cleared first, so a second call would not add duplicate sections.
    groupsPanel.clear();
    Map<String, List<DeviceDescriptor>> byHost = new LinkedHashMap<>();
    for (DeviceDescriptor device : devices) {
      // Devices with no host name are grouped under the label "unknown host", together with any
      // host actually named that.
      String host = device.getHostName() == null ? "unknown host" : device.getHostName();
      if (!byHost.containsKey(host)) {
        byHost.put(host, new ArrayList<DeviceDescriptor>());
      }
      byHost.get(host).add(device);
    }
    for (Map.Entry<String, List<DeviceDescriptor>> host : byHost.entrySet()) {
      GroupSummary summary = new GroupSummary();
      for (DeviceDescriptor device : host.getValue()) {
        // Every device of the host is added to the summary before the summary is shown, each with
        // true as the flag.
        summary.updateSummary(device, true);
      }
      FlowPanel header = new FlowPanel();
      header.addStyleName(APPStyle.getCss().groupHeader());
      Label hostLabel = new Label(host.getKey());
      hostLabel.addStyleName(APPStyle.getCss().label14_17_M());
      hostLabel.addStyleName(APPStyle.getCss().entryRowItem());
      header.add(hostLabel);
      GroupSummaryWidget summaryWidget =
          new GroupSummaryWidget(DeviceDescriptor.DeviceGroupType.SERVER, SUMMARY_ROW_HEIGHT);
      summaryWidget.setSummary(summary, false);
      header.add(summaryWidget);
      groupsPanel.add(header);

      ListTable table = new ListTable("Device", "Hardware", "Status", "Contents", "Used",
          "Capacity");
      table.addStyleName(APPStyle.getCss().groupEntries());
      for (DeviceDescriptor device : host.getValue()) {
        StringBuilder contents = new StringBuilder();
        // Contents are joined with ", "; each type name is lowercased and its underscores become
        // spaces, e.g. A_B becomes "a b", and unavailable contents get " (unavailable)". An empty
        // content list gives an empty cell.
        for (DeviceContent content : device.getDeviceContentList()) {
          contents.append(contents.length() == 0 ? "" : ", ")
              .append(content.getContentType().name().toLowerCase().replace('_', ' '))
              .append(content.getAvailable() ? "" : " (unavailable)");
        }
        // A null device type or status leaves that cell null; used and total space both go through
        // the decimal bytes format.
        table.addRow(device.getDeviceId(),
            device.getDeviceType() == null ? null : device.getDeviceType().name(),
            device.getStatus() == null ? null : device.getStatus().name(), contents.toString(),
            NumberUnitFormatter.getDecimalBytesFormat().format(device.getUsedSpaceInBytes()),
            NumberUnitFormatter.getDecimalBytesFormat().format(device.getTotalSpaceInBytes()));
      }
      groupsPanel.add(table);
    }
  }
}

/*
 * Builds the devices page in one of two modes, fixed by which constructor was used. With a
 * DeviceInspector and DeviceManagerData it lists local devices under "/devices". With a
 * DeviceRegistryView it lists the registry's devices under "/device_registry". Title, path and
 * render all branch on whether registryView is null. In local mode render writes two jump links,
 * then the device manager section and then the inspector section, each in a div whose id matches
 * its link.
 */
package com.peldavik.statuspage;

import com.google.common.collect.Maps;
import com.peldavik.common.devices.Device;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.common.devices.DeviceManagerEntry;
import com.peldavik.metadata.devices.DeviceRegistryView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DevicesPage extends StatusModule {

  private final DeviceInspector inspector;
  private final DeviceManagerData deviceManagerData;
  private final DeviceRegistryView registryView;

  public DevicesPage(DeviceInspector inspector, DeviceManagerData dmData) {
    this.inspector = inspector;
    this.deviceManagerData = dmData;
    // A null registryView selects local mode: the "/devices" path and the two-section render.
    this.registryView = null;
  }

  /**
   * The devices the service's placement device registry knows (a metadata service's view of the
   * cluster's devices), served under /device_registry so it can sit beside the local devices page.
   */
  public DevicesPage(DeviceRegistryView registryView) {
    // In registry mode the inspector and manager data stay null. Render returns before the local
    // sections whenever registryView is set, so these fields are never read.
    this.inspector = null;
    this.deviceManagerData = null;
    this.registryView = registryView;
  }

  @Override
  public void render(String target, final HttpServletRequest request,
      final HttpServletResponse response) {
    StringBuilder out = new StringBuilder();
    HtmlWriter.writeHeader(out, getTitle());
    // Registry mode writes only the sequence number and the registry table, then returns early.
    if (registryView != null) {
      appendRegistrySection(out);
      HtmlWriter.writeFooter(out);
      HtmlWriter.writeHtml(response, out.toString());
      return;
    }

    // These anchors jump to the div ids "device-manager" and "device-inspector" that are written
    // below.
    out.append("<a href=\"#device-manager\">Peldavik Devices (Device Manager data)</a><br/>");
    out.append("<br/>");
    out.append("<a href=\"#device-inspector\">All Devices (Device Inspector data)</a><br/>");
    appendDeviceManagerSection(out);
    out.append("<br/>");
    appendDeviceInspectorSection(out);

    HtmlWriter.writeFooter(out);

    HtmlWriter.writeHtml(response, out.toString());
  }

  private void appendDeviceManagerSection(StringBuilder out) {
    out.append("<div id=device-manager>");
    out.append("<h2>Peldavik Devices (Device Manager data)</h2>");
    Map<Long, DeviceManagerEntry> devices = deviceManagerData.getDevices();
    // Keys become decimal strings of the Long ids. A HashMap keeps no row order, so the rows may
    // appear in any order.
    Map<String, String> entries = new HashMap<>();
    for (Map.Entry<Long, DeviceManagerEntry> entry : devices.entrySet()) {
      entries.put(String.valueOf(entry.getKey()), entry.getValue().toString());
    }
    out.append(HtmlTables.altMapTable(entries, true));
    out.append("</div>");
  }

  private void appendDeviceInspectorSection(StringBuilder out) {
    out.append("<div id=device-inspector>");
    out.append("<h2>All Devices (Device Inspector data)</h2>");
    // When inspection is off, only a note is written and none of the inspector's other getters is
    // called.
    if (!inspector.isInspectionEnabled()) {
      out.append("<p>Device inspection is handled by a different service on this machine.</p>");
    } else {
      out.append("<h3>Meta infos</h3>");
      out.append("<p>Currently active CheckAndMountDeviceWorkflows (" +
          inspector.getActiveWorkflows().size() + "): " +
          inspector.getActiveWorkflows().keySet() + "</p>");
      // The inspection time is passed to java.util.Date as epoch milliseconds.
      out.append("<p>Last device inspection round: " + new Date(inspector.getLastInspectionTime()).toString() +
          "</p>");
      out.append("<h3>Unformatted Devices</h3>");
      // Linked maps keep the order in which the inspector returns devices. If a device path
      // repeats, the later device's text wins, but the row stays at its first position.
      Map<String, String> unformatted = Maps.newLinkedHashMap();
      for (Device device : inspector.getUnformattedDevices()) {
        unformatted.put(device.getDevicePath(), device.toString());
      }
      out.append(HtmlTables.altMapTable(unformatted, true));
      out.append("<h3>Identified Devices</h3>");
      Map<String, String> identified = Maps.newLinkedHashMap();
      for (Map.Entry<String, Device> entry : inspector.getIdentifiedDevices().entrySet()) {
        identified.put(entry.getKey(), entry.getValue().getSummary());
      }
      out.append(HtmlTables.altMapTable(identified, true));
      out.append("<h3>Inspection Errors</h3>");
      // This walks the identified devices a second time and writes one paragraph per device whose
      // inspection error is not null.
      for (Map.Entry<String, Device> entry : inspector.getIdentifiedDevices().entrySet()) {
        if (entry.getValue().getInspectionError() != null) {
          out.append("<p> " + entry.getKey() + " " + entry.getValue().getInspectionError() + "</p>");
        }
      }
    }
    out.append("</div>");
  }

  /** One row per registry device (its reference, sorted), the device's own description as value. */
  private void appendRegistrySection(StringBuilder out) {
    out.append("<p>Registry sequence number: ").append(registryView.getSequenceNumber()).append("</p>");
    // A TreeMap sorts rows by the string form of the reference, so "10" sorts before "9". Two
    // devices with the same reference string leave one row, holding the later device.
    Map<String, String> rows = new TreeMap<>();
    for (DeviceInfo device : registryView.getDevices()) {
      rows.put(String.valueOf(device.getDeviceRef()), String.valueOf(device));
    }
    out.append(HtmlTables.altMapTable(rows, true));
  }

  @Override
  public String getTitle() {
    return registryView != null ? "Device Registry" : "Devices";
  }

  @Override
  public String getPath() {
    return registryView != null ? "/device_registry" : "/devices";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

}

package com.peldavik.ui.webconsole.client.utils;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

/**
 * Icons for device contents and hardware types.
 */
public class DeviceUtil {
  private DeviceUtil() {
  }

  /**
   * Shows a letter for the content type (D data, M metadata, R registry) and styles it by state:
   * unavailable is an error, unregistered is greyed out, a primary registry device is marked, and
   * a device holding data (files or databases) is filled.
   */
  public static void setupDeviceTypeIcon(SimplePanel panel, DeviceContent.ContentType type,
      boolean isPrimary, boolean isRegistered, boolean isAvailable, boolean hasCounter) {
    String letter;
    String title;
    switch (type) {
      case DATA_DEVICE:
        letter = "D";
        title = "Data device";
        break;
      case METADATA_DEVICE:
        letter = "M";
        title = "Metadata device";
        break;
      case DIR_DEVICE:
        letter = "R";
        title = "Registry device";
        break;
      default:
        throw new IllegalStateException("Unknown content type: " + type);
    }
    HTML icon = new HTML();
    icon.setText(letter);
    icon.addStyleName(APPStyle.getCss().deviceTypeIcon());
    if (!isAvailable) {
      icon.addStyleName(APPStyle.getCss().deviceTypeIconUnavailable());
      title += ", unavailable";
    } else if (!isRegistered) {
      icon.addStyleName(APPStyle.getCss().deviceTypeIconUnregistered());
      title += ", not registered";
    }
    if (hasCounter) {
      icon.addStyleName(APPStyle.getCss().deviceTypeIconFilled());
    }
    if (isPrimary) {
      title += ", primary";
      icon.setText(letter + "*");
    }
    icon.setTitle(title);
    panel.setWidget(icon);
  }

  /** Sets a short hardware type label with the full name as tooltip. */
  public static void setupDeviceHardwareTypeIcon(HTML html,
      DeviceDescriptor.DeviceHardwareType type) {
    switch (type) {
      case ROTATING_DISK:
        html.setText("HDD");
        html.setTitle("Rotating disk");
        break;
      case SHINGLED_DISK:
        html.setText("SMR");
        html.setTitle("Shingled disk");
        break;
      case SOLID_STATE_DISK:
        html.setText("SSD");
        html.setTitle("Solid state disk");
        break;
      case SOLID_STATE_DISK_NVME:
        html.setText("NVMe");
        html.setTitle("NVMe solid state disk");
        break;
      default:
        html.setText("?");
        html.setTitle("Unknown hardware type");
    }
  }
}

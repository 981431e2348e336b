/*
 * Serializable value that pairs a content type with the UUID of the service using the device and
 * an availability flag. The public constructor sets all three fields; the package-private
 * no-argument constructor leaves them unset.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;

/**
 * One use of a device: as data, metadata or registry (directory) device of a service.
 */
public class DeviceContent implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum ContentType {
    DATA_DEVICE,
    METADATA_DEVICE,
    DIR_DEVICE
  }

  private ContentType contentType;
  private String serviceUuid;
  private boolean available;

  @Deprecated
  DeviceContent() {
  }

  /**
   * Nothing is checked, so a null type or UUID is stored as given.
   */
  public DeviceContent(ContentType contentType, String serviceUuid, boolean available) {
    this.contentType = contentType;
    this.serviceUuid = serviceUuid;
    this.available = available;
  }

  public ContentType getContentType() {
    return contentType;
  }

  public String getServiceUuid() {
    return serviceUuid;
  }

  public boolean getAvailable() {
    return available;
  }
}

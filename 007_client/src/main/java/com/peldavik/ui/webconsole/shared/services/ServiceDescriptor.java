/*
 * Serializable record of one registered service or client, filled once by the public constructor
 * and then read through getters. It stores the type, availability, registration, last-seen time in
 * milliseconds, release version, status-server flag and addresses. canBeDeleted derives its answer
 * from the availability flag alone.
 */
package com.peldavik.ui.webconsole.shared.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A service or client as the registry knows it, for the services and clients lists.
 */
public class ServiceDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum ServiceType {
    METADATA_SERVICE,
    STORAGE_SERVICE,
    DIRECTORY_SERVICE,
    CLIENT,
    API_PROXY,
    NFS_PROXY,
    WEBCONSOLE,
    S3_PROXY
  }

  private String serviceUuid;
  private String serviceName;
  private ServiceType serviceType;
  private boolean available;
  private boolean registered;
  private long lastSeenTimestampMs;
  private String releaseVersion;
  private boolean hasStatusServer;
  /**
   * Starts empty, but the public constructor replaces it with the caller's list as given, which
   * may be null.
   */
  private List<String> networkAddresses = new ArrayList<>();

  @Deprecated
  ServiceDescriptor() {
  }

  public ServiceDescriptor(String serviceUuid, String serviceName, ServiceType serviceType,
      boolean available, boolean registered, long lastSeenTimestampMs, String releaseVersion,
      boolean hasStatusServer, List<String> networkAddresses) {
    this.serviceUuid = serviceUuid;
    this.serviceName = serviceName;
    this.serviceType = serviceType;
    this.available = available;
    this.registered = registered;
    this.lastSeenTimestampMs = lastSeenTimestampMs;
    this.releaseVersion = releaseVersion;
    this.hasStatusServer = hasStatusServer;
    // Stored by reference, so the caller's list and the one getNetworkAddresses returns are the
    // same list.
    this.networkAddresses = networkAddresses;
  }

  public String getServiceUuid() {
    return serviceUuid;
  }

  /** The host name the service runs on. */
  public String getServiceName() {
    return serviceName;
  }

  public ServiceType getServiceType() {
    return serviceType;
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean isRegistered() {
    return registered;
  }

  public long getLastSeenTimestampMs() {
    return lastSeenTimestampMs;
  }

  public String getReleaseVersion() {
    return releaseVersion;
  }

  public boolean hasStatusServer() {
    return hasStatusServer;
  }

  /** The IP addresses the service listens on. */
  public List<String> getNetworkAddresses() {
    return networkAddresses;
  }

  /**
   * Only services that are no longer available may be deregistered.
   */
  public boolean canBeDeleted() {
    // The registered flag plays no part here: an available service returns false even when it is
    // unregistered.
    return !available;
  }
}

/*
 * Wraps the service descriptor of a client and takes the client uuid from that service, so
 * getClientUuid needs a non-null service.
 */
package com.peldavik.ui.webconsole.shared.clients;

import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.io.Serializable;

/**
 * A client (mount) registered at the registry.
 */
public class Client implements Serializable {
  private static final long serialVersionUID = 1L;

  private ServiceDescriptor service;

  @Deprecated
  Client() {
  }

  public Client(ServiceDescriptor service) {
    this.service = service;
  }

  public String getClientUuid() {
    return service.getServiceUuid();
  }

  public ServiceDescriptor getService() {
    return service;
  }
}

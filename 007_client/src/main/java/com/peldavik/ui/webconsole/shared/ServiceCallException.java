package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

/**
 * A call of the console's server failed; the message says why (e.g. the API's error).
 */
public class ServiceCallException extends Exception implements Serializable {
  private static final long serialVersionUID = 1L;

  @Deprecated
  protected ServiceCallException() {
  }

  public ServiceCallException(String message) {
    super(message);
  }
}

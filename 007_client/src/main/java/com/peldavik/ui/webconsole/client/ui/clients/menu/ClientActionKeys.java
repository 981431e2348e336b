package com.peldavik.ui.webconsole.client.ui.clients.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

/**
 * Menu keys of the client actions; every getKey returns the constant's name.
 */
public class ClientActionKeys {
  public enum OperationTypeClient implements MenuKey {
    DEREGISTER,
    GO_TO_STATUS_SERVER;

    @Override
    public String getKey() {
      return name();
    }
  }

  private ClientActionKeys() {
  }
}

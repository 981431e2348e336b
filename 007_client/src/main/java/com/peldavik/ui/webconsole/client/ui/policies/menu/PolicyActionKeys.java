package com.peldavik.ui.webconsole.client.ui.policies.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

/**
 * Menu keys of the policy rule actions; every getKey returns the constant's name.
 */
public class PolicyActionKeys {
  public enum OperationTypePolicy implements MenuKey {
    NEW_PREDEFINED_POLICY,
    NEW_CUSTOMIZED_POLICY,
    EDIT_POLICY,
    DELETE_POLICY;

    @Override
    public String getKey() {
      return name();
    }
  }

  private PolicyActionKeys() {
  }
}

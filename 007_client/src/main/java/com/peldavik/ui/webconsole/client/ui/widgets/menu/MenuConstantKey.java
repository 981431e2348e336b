package com.peldavik.ui.webconsole.client.ui.widgets.menu;

/**
 * Keys of menu entries that are no actions.
 */
public enum MenuConstantKey implements MenuKey {
  /** A line between groups of entries. */
  SEPARATOR;

  @Override
  public String getKey() {
    return name();
  }
}

package com.peldavik.ui.webconsole.client.ui.widgets.menu;

/**
 * Identifies a menu entry; menus and action processors match entries by this key.
 */
public interface MenuKey {
  String getKey();
}

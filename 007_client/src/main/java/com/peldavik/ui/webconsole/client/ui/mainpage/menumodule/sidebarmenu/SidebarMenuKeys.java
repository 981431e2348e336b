/*
 * Groups the keys of the user, info and support menus as enums, and each key's string is its
 * constant's name, such as "LOGOUT". The private constructor keeps the holder class from being
 * instantiated.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

/**
 * Keys of the entries of the user, info and support menus.
 */
public class SidebarMenuKeys {
  public enum UserMenuKeys implements MenuKey {
    CHANGE_PASSWORD,
    LOGOUT;

    @Override
    public String getKey() {
      return name();
    }
  }

  public enum InfoMenuKeys implements MenuKey {
    NOTIFICATIONS,
    CLI_AND_API;

    @Override
    public String getKey() {
      return name();
    }
  }

  public enum SupportMenuKeys implements MenuKey {
    GET_STARTED,
    DOCUMENTATION,
    SUPPORT_DUMP;

    @Override
    public String getKey() {
      return name();
    }
  }

  private SidebarMenuKeys() {
  }
}

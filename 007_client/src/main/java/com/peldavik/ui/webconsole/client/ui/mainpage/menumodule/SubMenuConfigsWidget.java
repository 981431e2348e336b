/*
 * Fills the configuration sub menu with a health manager entry and a DNS entry. The entries are
 * shown only when the user's privileges include the CONFIG feature. Visibility is computed once at
 * construction and again on each UserPrivilegesSetEvent from the event bus.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.user.client.ui.HTML;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView.SubModule;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

/**
 * The sub menu of the configuration screens. Its entries are shown to users who may see the
 * configuration, and are updated whenever a user logs in.
 */
public class SubMenuConfigsWidget extends SubMenuGroup {
  private final UserPrivileges userPrivileges;

  public SubMenuConfigsWidget(UserPrivileges userPrivileges, EventBus eventBus) {
    super("Configuration");
    this.userPrivileges = userPrivileges;
    addEntry(SubModule.HEALTH_MANAGER, createEntry("Health Manager"));
    addEntry(SubModule.DNS, createEntry("DNS server"));
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        updateVisibility();
      }
    });
    updateVisibility();
  }

  private static MenuEntryWidget createEntry(String title) {
    // Uses the same wrench icon in both looks: the light style when inactive and the default style
    // when active.
    return new MenuEntryWidget(title, new MenuIconContainer(
        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.WRENCH)
            .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.WRENCH)
            .build().toSafeHtml())), true);
  }

  private void updateVisibility() {
    boolean visible = userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CONFIG);
    // Every SubModule constant needs an entry added above; a constant without one makes getEntry
    // return null, and this call then fails.
    for (SubModule subModule : SubModule.values()) {
      getEntry(subModule).setVisible(visible);
    }
  }
}

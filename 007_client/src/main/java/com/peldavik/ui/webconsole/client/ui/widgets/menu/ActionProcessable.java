package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import java.util.Set;

/**
 * Runs the menu action chosen for one entity or a selection of entities (by id).
 */
public interface ActionProcessable {
  void processAction(MenuKey key, String id);

  void processAction(MenuKey key, Set<String> selection);
}

package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * A list screen of the console.
 */
public interface GenericListView extends IsWidget {
}

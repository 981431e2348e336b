package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.user.client.ui.IsWidget;

/**
 * Editor of one health manager policy.
 */
public interface HasPolicyTable<T> extends IsWidget {
  void setDefaults();

  /** Null shows the defaults. */
  void setData(T data);

  void setReadOnly(boolean readOnly);

  boolean hasChanges();

  /** The edited policy; null when there is none and it was not enabled. */
  T getPolicy();
}

package com.peldavik.replication;

import com.peldavik.replication.database.DatabaseChange;

/**
 * Callback for change events of a device's databases. ApplyTask reports anything thrown from
 * onChange.
 */
public interface ChangeListener {
  void onChange(DatabaseChange change);

  /** Called once no further changes follow. */
  void onFinished();
}

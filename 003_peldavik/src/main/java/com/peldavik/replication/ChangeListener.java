package com.peldavik.replication;

/**
 * Callback for change events. ApplyTask reports anything thrown from onEvent.
 */
public interface ChangeListener {
  void onEvent(ChangeEvent event);
}

/*
 * Refresh callback; LabelStream implements it by resending every label.
 */
package com.peldavik.registry.streaming;

public interface LabelListener {
  public void onRefresh();
}

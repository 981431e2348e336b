package com.peldavik.registry.streaming;

/**
 * Called once per changed or removed user, with that user's full id.
 */
public interface UserListener {
  /**
   * @param fullId of the modified user.
   */
  public void onUserUpdated(String fullId);
}

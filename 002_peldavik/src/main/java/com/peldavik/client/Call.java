package com.peldavik.client;

import com.peldavik.foundation.async.Callback;

/**
 * A client call that can be run, and run again when it could not complete yet.
 */
interface Call {

  /** Whether the call waits for its result rather than asking to be scheduled again. */
  boolean isBlocking();

  /**
   * Runs the call and completes the callback with its outcome. Returns false, leaving the callback
   * open, when the call is to be scheduled again.
   */
  boolean invoke(Callback callback);
}

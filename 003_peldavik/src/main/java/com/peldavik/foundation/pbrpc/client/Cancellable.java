/*
 * Lets a pending operation be aborted and asked whether it was.
 */
package com.peldavik.foundation.pbrpc.client;

public interface Cancellable {
  public boolean cancel();
  public boolean isCancelled();
}

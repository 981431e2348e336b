package com.peldavik.metadata;

/** Interface for cached objects that can be refreshed. */
public interface Refreshable {
  /** Instructs the object to flush cached information. */
  public void flush();
}

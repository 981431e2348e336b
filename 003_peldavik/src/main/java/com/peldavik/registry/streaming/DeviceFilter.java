package com.peldavik.registry.streaming;

import java.util.Collection;

/**
 * Takes and returns a raw collection, so callers get no element type checks from the compiler.
 */
public interface DeviceFilter {
  @SuppressWarnings("rawtypes")
  public Collection filter(@SuppressWarnings("rawtypes") Collection devices);
}

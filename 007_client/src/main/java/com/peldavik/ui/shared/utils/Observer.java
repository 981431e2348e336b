package com.peldavik.ui.shared.utils;

/**
 * Receives the values an {@link Observable} publishes.
 */
public interface Observer<T> {
  void update(T value);
}

package com.peldavik.ui.webconsole.client.utils;

/**
 * An id with a value, e.g. a service uuid with the dump size asked for.
 */
public class IdAndValue<T> {
  private final String id;
  private final T value;

  public IdAndValue(String id, T value) {
    this.id = id;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public T getValue() {
    return value;
  }
}

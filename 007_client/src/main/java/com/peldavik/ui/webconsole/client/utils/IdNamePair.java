package com.peldavik.ui.webconsole.client.utils;

/**
 * An entity id with the name shown for it. Equal when the ids are equal.
 */
public class IdNamePair {
  private final String id;
  private final String name;

  public IdNamePair(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IdNamePair && id != null && id.equals(((IdNamePair) o).id);
  }

  @Override
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }
}

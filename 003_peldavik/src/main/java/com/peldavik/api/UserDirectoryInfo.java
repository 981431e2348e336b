/*
 * Immutable description of a user directory, filled in through the nested Builder and copied field
 * by field on build. A Builder can be reused; each build takes a snapshot of its current values.
 */
package com.peldavik.api;

import com.peldavik.proto.MGMTAPI$UserSource$DirectoryType;

import java.io.Serializable;

/**
 * A user directory (internal, LDAP, ...) users can log in through, as the configuration service
 * lists it. Fields not set stay null.
 */
public class UserDirectoryInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;
  private final MGMTAPI$UserSource$DirectoryType type;
  /**
   * Boxed so that an unset flag stays null instead of false.
   */
  private final Boolean disabled;

  private UserDirectoryInfo(Builder builder) {
    this.id = builder.id;
    this.name = builder.name;
    this.type = builder.type;
    this.disabled = builder.disabled;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public MGMTAPI$UserSource$DirectoryType getType() {
    return type;
  }

  public boolean isDisabled() {
    // A null (never set) flag counts as not disabled.
    return Boolean.TRUE.equals(disabled);
  }

  public static class Builder {
    private String id;
    private String name;
    private MGMTAPI$UserSource$DirectoryType type;
    private Boolean disabled;

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setType(MGMTAPI$UserSource$DirectoryType type) {
      this.type = type;
      return this;
    }

    /**
     * The primitive argument is boxed, so once set the flag is never null.
     */
    public Builder setDisabled(boolean disabled) {
      this.disabled = disabled;
      return this;
    }

    public UserDirectoryInfo build() {
      return new UserDirectoryInfo(this);
    }
  }
}

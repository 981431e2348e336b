package com.peldavik.api;

import com.peldavik.proto.MGMTAPI$UserRole;

import java.io.Serializable;

/**
 * Outcome of logging a user in against a security configuration that is not stored yet: the
 * user found, a message, and the role the user would get (null when none).
 */
public class TestConfigurationWithUserResponse implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String user;
  private final String message;
  private final MGMTAPI$UserRole userRole;

  public TestConfigurationWithUserResponse(String user, String message, MGMTAPI$UserRole userRole) {
    this.user = user;
    this.message = message;
    this.userRole = userRole;
  }

  public String getUser() {
    return user;
  }

  public String getMessage() {
    return message;
  }

  public MGMTAPI$UserRole getUserRole() {
    return userRole;
  }
}

/*
 * Serializable holder of a user name with an old and a new password, filled once by the public
 * constructor and read through getters.
 */
package com.peldavik.ui.webconsole.shared.login;

import java.io.Serializable;

/**
 * A user name with a password, e.g. for a password change.
 */
public class UserParameter implements Serializable {
  private static final long serialVersionUID = 1L;

  private String userName;
  private String oldPassword;
  private String newPassword;

  @Deprecated
  UserParameter() {
  }

  /**
   * Both passwords are kept as plain strings exactly as passed; nothing is validated or cleared
   * here.
   */
  public UserParameter(String userName, String oldPassword, String newPassword) {
    this.userName = userName;
    this.oldPassword = oldPassword;
    this.newPassword = newPassword;
  }

  public String getUserName() {
    return userName;
  }

  public String getOldPassword() {
    return oldPassword;
  }

  public String getNewPassword() {
    return newPassword;
  }
}

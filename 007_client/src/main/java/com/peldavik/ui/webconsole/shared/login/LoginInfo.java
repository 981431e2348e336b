/*
 * Serializable record built once by its public constructor and then only read. It holds the user's
 * name and role, whether the user is a built-in database user, the cluster name, whether the
 * policy engine is enabled, and a LinksToServices value.
 */
package com.peldavik.ui.webconsole.shared.login;

import com.peldavik.ui.webconsole.shared.LinksToServices;

import java.io.Serializable;

/**
 * The logged-in user and the cluster facts the console needs right after login.
 */
public class LoginInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private String userName;
  private String role;
  private boolean builtinDbUser;
  private boolean policyEngineEnabled;
  private String clusterName;
  private LinksToServices linksToServices;

  @Deprecated
  LoginInfo() {
  }

  /**
   * Stores every argument as given, linksToServices by reference, and checks none of them.
   */
  public LoginInfo(String userName, String role, boolean builtinDbUser,
      boolean policyEngineEnabled, String clusterName, LinksToServices linksToServices) {
    this.userName = userName;
    this.role = role;
    this.builtinDbUser = builtinDbUser;
    this.policyEngineEnabled = policyEngineEnabled;
    this.clusterName = clusterName;
    this.linksToServices = linksToServices;
  }

  public String getUserName() {
    return userName;
  }

  /** The API's role name, e.g. SUPER_USER. */
  public String getRole() {
    return role;
  }

  public boolean isBuiltinDbUser() {
    return builtinDbUser;
  }

  public boolean isPolicyEngineEnabled() {
    return policyEngineEnabled;
  }

  public String getClusterName() {
    return clusterName;
  }

  public LinksToServices getLinksToServices() {
    return linksToServices;
  }
}

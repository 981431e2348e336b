package com.peldavik.ui.webconsole.server;

import com.peldavik.api.AuthenticatedUser;
import com.peldavik.api.ManagementSession;

/**
 * The login of one console user, kept in the HTTP session: the user the API authenticated and
 * the management session the console's servlets call for that user.
 */
public class UserSession {
  private final ManagementSession mgmtSession;
  private final AuthenticatedUser authenticatedUser;
  private final long loginTimeMs;

  private UserSession(ManagementSession mgmtSession, AuthenticatedUser authenticatedUser) {
    this.mgmtSession = mgmtSession;
    this.authenticatedUser = authenticatedUser;
    this.loginTimeMs = System.currentTimeMillis();
  }

  public static UserSession create(ManagementSession mgmtSession, AuthenticatedUser user) {
    return new UserSession(mgmtSession, user);
  }

  public ManagementSession getMgmtSession() {
    return mgmtSession;
  }

  public AuthenticatedUser getAuthenticatedUser() {
    return authenticatedUser;
  }

  public long getLoginTimeMs() {
    return loginTimeMs;
  }
}

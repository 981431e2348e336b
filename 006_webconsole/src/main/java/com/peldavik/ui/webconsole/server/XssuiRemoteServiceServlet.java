/*
 * GWT RPC base servlet whose helpers read and write per-user state kept in the HTTP session: the
 * UserSession under USER_SESSION_ATTR, which HttpProxyServlet also reads, and an OAuthSession
 * under "oauth_session". It also fetches the management interface from the servlet context. Every
 * helper uses the request that RemoteServiceServlet binds to the current thread, so they work only
 * while an RPC call is being handled.
 */
package com.peldavik.ui.webconsole.server;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.peldavik.api.AuthenticatedUser;
import com.peldavik.api.ManagementInterface;
import com.peldavik.api.ManagementSession;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.ui.webconsole.server.oauth.OAuthSession;
import com.peldavik.ui.webconsole.server.utils.ServerUtils;
import com.peldavik.ui.webconsole.shared.AuthorizationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import javax.annotation.Nullable;

public class XssuiRemoteServiceServlet extends RemoteServiceServlet {
  private static final long serialVersionUID = 1L;
  public static final String USER_SESSION_ATTR = "usersession";

  protected UserSession createUserSession(ManagementSession mgmtSession, AuthenticatedUser user) {
    UserSession userSession = UserSession.create(mgmtSession, user);
    // getSession(true) creates a session if none exists, and any earlier UserSession under this
    // attribute is replaced.
    getThreadLocalRequest().getSession(true).setAttribute(XssuiRemoteServiceServlet.USER_SESSION_ATTR, userSession);
    return userSession;
  }

  protected ManagementInterface getMgmtInterface() {
    // Returns null when no management interface has been stored in the servlet context.
    return (ManagementInterface) this.getServletContext().getAttribute("PeldavikManagentInterface");
  }

  @Nullable
  protected OAuthSession getOAuthSession() {
    // getSession(false) is used here and in the other lookups so that reading state never creates
    // a session.
    HttpSession session = this.getThreadLocalRequest().getSession(false);
    if (session != null && session.getAttribute("oauth_session") != null) {
      return (OAuthSession) session.getAttribute("oauth_session");
    }
    return null;
  }

  protected void invalidateOAuthSession() {
    HttpSession session = this.getThreadLocalRequest().getSession(false);
    if (session != null && session.getAttribute("oauth_session") != null) {
      // Setting the attribute to null removes it from the session.
      session.setAttribute("oauth_session", null);
    }
  }

  protected UserSession getUserSession() throws AuthorizationException {
    HttpSession session = this.getThreadLocalRequest().getSession(false);
    // Having no session at all is treated the same as having a session without a user, and both
    // raise NOT_LOGGED_IN.
    if (session != null && session.getAttribute(USER_SESSION_ATTR) != null)
      return (UserSession) session.getAttribute(USER_SESSION_ATTR);
    else throw new AuthorizationException(AuthorizationException.AuthorizationErrorType.NOT_LOGGED_IN);
  }

  protected void invalidateSession() {
    HttpSession session = this.getThreadLocalRequest().getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }

  protected String getRemoteIpAddress() {
    HttpServletRequest req = this.getThreadLocalRequest();

    // Uses X-Forwarded-For first, then the Forwarded header, and falls back to the socket's remote
    // address when both give nothing.
    String ip = ServerUtils.extractClientIpAddressFromXForwardedForHeader(req.getHeader("X-Forwarded-For"));
    if (Strings.isNullOrEmpty(ip)) {
      ip = ServerUtils.extractClientIpAddressFromForwardedHeader(req.getHeader("Forwarded"));
    }
    if (Strings.isNullOrEmpty(ip)) {
      ip = req.getRemoteAddr();
    }
    return ip;
  }

  @Override
  public void log(String msg, Throwable e) {
    // Version mismatches between client and server are logged as a one-line warning without a
    // stack trace; all other errors go to the default logging.
    if (e instanceof IncompatibleRemoteServiceException) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "%s: %s. The web application may need to be reloaded.",
          msg, e.getMessage());
    } else {
      super.log(msg, e);
    }
  }
}

/*
 * Serves JSON-RPC over HTTP, and only POST is processed: GET and PUT are answered with 400. A POST
 * to /logout invalidates the HTTP session. Any other POST body is read whole, parsed into an
 * RpcRequest, the caller is authenticated by a cached session user or Basic auth, and the request
 * goes to the JsonRpcHandler held in the servlet context. Every outcome increments apiStats under
 * its HTTP status and a method label; known errors map to 401, 404 or 504, and other failures are
 * logged and rethrown.
 */
package com.peldavik.api;

import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.jsonrpc.JsonRpcHandler;
import com.peldavik.foundation.jsonrpc.RpcRequest;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.ValueCounter;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Responsible for replying to requests over JSON RPC over HTTP.
 */
public class JsonServlet extends HttpServlet {
  private static final long serialVersionUID = -2915965821462390590L;
  private static final String AUTHENTICATED_USER_KEY = "authenticatedUser";
  private static final String METHOD_PREFIX = "method=";
  /**
   * Counts replies by HTTP status, with buckets 0, 200, 400, 401, 404 and 504, which cover the
   * statuses this servlet sends itself; each increment also carries a "method=..." label.
   */
  private static final ValueCounter apiStats = new ValueCounter(
      "/json_api_server_stats", Metrics$MetricDescription$Unit.NO_UNIT,
      "JSON API server stats",
      new long[] { 0L, 200L, 400L, 401L, 404L, 504L });

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
        "only supports POST requests");
    apiStats.increment(HttpServletResponse.SC_BAD_REQUEST, METHOD_PREFIX + "PUT");
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
        "only supports POST requests");
    apiStats.increment(HttpServletResponse.SC_BAD_REQUEST, METHOD_PREFIX + "GET");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // Metrics label, the same text as METHOD_PREFIX + "POST".
    String method = "method=POST";
    // Declared outside the try so error logging can name the RPC method once parsing has
    // succeeded; it stays null when a failure happens earlier.
    RpcRequest rpcRequest = null;
    try {
      // Matched by exact URI before any authentication, so logging out needs no credentials and
      // leaves no RpcRequest.
      if (req.getRequestURI().equals("/logout")) {
        req.getSession().invalidate();
        resp.setStatus(HttpServletResponse.SC_OK);
        apiStats.increment(HttpServletResponse.SC_OK, method);
        return;
      }
      String ip = req.getRemoteAddr();
      if (ip == null || ip.isEmpty()) {
        ip = req.getRemoteAddr();
      }
      // Passed to the handler together with the user's credentials.
      InetSocketAddress remoteAddress = new InetSocketAddress(ip,
          req.getRemotePort());
      StringBuffer jb = new StringBuffer();
      String line = null;
      try {
        BufferedReader reader = req.getReader();
        // Lines are joined without separators because readLine strips terminators; a body of
        // "{\"a\":" then "1}" on two lines becomes "{\"a\":1}".
        while ((line = reader.readLine()) != null)
          jb.append(line);
      } catch (Throwable e) {
        Logging.logError(Logging.LEVEL_DEBUG, this, e);
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "could not interpret the incoming message as json string");
        apiStats.increment(HttpServletResponse.SC_BAD_REQUEST, method);
        return;
      }
      String request = jb.toString();
      // Parse failures are not caught here: an IllegalArgumentException ends as 404, and other
      // exceptions reach the outer handlers.
      rpcRequest = RpcRequest.parse(request);
      try {
        // the authentication code here ensures that the user was
        // properly authenticated

        AuthenticatedUser userCredentials = authenticate(req, resp,
            rpcRequest.getRetryBehavior());
        JsonRpcHandler jsonHandler = getJsonRpcHandler(req);
        String response = jsonHandler.handleRequest(rpcRequest, remoteAddress,
            userCredentials.getUserCredentials());
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().write(response);
        apiStats.increment(HttpServletResponse.SC_OK, method);
        return;
      } catch (AccessDeniedException e) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Access denied: %s",
            e.getMessage());
        // The Basic realm header lets HTTP clients prompt for credentials after the 401.
        resp.setHeader("WWW-Authenticate", "BASIC realm=\"API Service\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
            "Access denied. " + e.getMessage());
        apiStats.increment(HttpServletResponse.SC_UNAUTHORIZED, method);
      }
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException from parsing or handling is reported as 404 with its message.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
      apiStats.increment(HttpServletResponse.SC_NOT_FOUND, method);
    } catch (PBRPCException e) {
      // Only INVALID_ARGUMENTS (404) and TIMEOUT (504) are answered here; any other error type is
      // logged and rethrown to the servlet container.
      switch (e.getErrorType()) {
      case INVALID_ARGUMENTS:
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
        apiStats.increment(HttpServletResponse.SC_NOT_FOUND, method);
        break;
      case TIMEOUT:
        resp.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT, e.getMessage());
        apiStats.increment(HttpServletResponse.SC_GATEWAY_TIMEOUT, method);
        break;
      default:
        logRequestError(req, rpcRequest, e);
        throw e;
      }
    } catch (IOException e) {
      logRequestError(req, rpcRequest, e);
      throw e;
    } catch (Throwable e) {
      // Anything not matched above is logged at warn level and wrapped in IOException, so doPost
      // still throws only its declared exception types.
      Logging.logError(Logging.LEVEL_WARN, this, e, null);
      throw new IOException(e);
    }
  }

  /**
   * With a parsed request the log names its RPC method; if getMethod itself throws, a fallback
   * message records that secondary exception as well as the original one.
   */
  private void logRequestError(HttpServletRequest req, RpcRequest rpcRequest,
      Throwable e) {
    if (rpcRequest == null) {
      Logging
          .logMessage(6, this,
              "Error while processing JSON RPC from %s: %s", req
                  .getRemoteAddr(), e);
    } else {
      try {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "JSON RPC from %s (%s) resulted in error: %s", req.getRemoteAddr(),
            rpcRequest.getMethod(), e);
      } catch (Exception ex) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "JSON RPC from %s resulted in error %s %s", req.getRemoteAddr(),
            ex, e);
      }
    }
  }

  /**
   * Returns the session user if its login is still within the forced login timeout; otherwise it
   * decodes the Basic Authorization header and authenticates through the ManagementInterface. It
   * throws AccessDeniedException when the header is missing or malformed, and passes on the one
   * that authenticateUser may throw.
   */
  private AuthenticatedUser authenticate(HttpServletRequest req,
      HttpServletResponse response, RetryOptions$RetryBehavior retryBehavior)
      throws AccessDeniedException {
    // check if we already have a user logged at this session in
    AuthenticatedUser user = getSessionUser(req);
    if (user == null) {
      // Read Authorization header
      String header = req.getHeader("Authorization");
      if (header == null) {
        throw new AccessDeniedException(
            "Please provide username and password using BasicAuth.");
      }

      // Parse username / password
      BasicAuthDecoder decoder = new BasicAuthDecoder();
      NameValuePair userAndPassword = decoder.parseAuthorizationHeader(header);
      if (userAndPassword == null) {
        throw new AccessDeniedException("Malformed Authorization header");
      }

      ManagementInterface mgmtInterface = getManagementInterface(req);

      // re-check under the session lock so concurrent requests authenticate only once
      synchronized (req.getSession()) {
        user = getSessionUser(req);
        if (user == null) {
          user = mgmtInterface.authenticateUser(userAndPassword.name,
              userAndPassword.value, null, retryBehavior);
          // The login time is stored with the user and starts the timeout window that
          // getSessionUser checks.
          req.getSession().setAttribute("loggedInTime",
              System.currentTimeMillis());
          req.getSession().setAttribute(AUTHENTICATED_USER_KEY, user);
        }
      }
    }
    return user;
  }

  /**
   * Returns null when no user is stored or the login is older than FORCE_LOGIN_TIMEOUT. A missing
   * loggedInTime counts as 0, so such a user is treated as expired. The comparison is strict, so a
   * login exactly the timeout old is still reused.
   */
  private static AuthenticatedUser getSessionUser(HttpServletRequest req) {
    AuthenticatedUser user = (AuthenticatedUser) req.getSession()
        .getAttribute(AUTHENTICATED_USER_KEY);
    long loginTime = req.getSession().getAttribute("loggedInTime") == null ? 0
        : (Long) req.getSession().getAttribute("loggedInTime");
    // A logged-in session is only reused until the forced login timeout has
    // passed, so that sessions do not linger.
    if (user == null
        || System.currentTimeMillis() - loginTime > ApiService.FORCE_LOGIN_TIMEOUT
            .getInMs()) {
      return null;
    }
    return user;
  }

  /**
   * Read from the servlet context on every request; getAttribute returns null when the attribute
   * is absent.
   */
  private ManagementInterface getManagementInterface(HttpServletRequest req) {
    return (ManagementInterface) req.getServletContext().getAttribute(
        "mgmtInterface");
  }

  private JsonRpcHandler getJsonRpcHandler(HttpServletRequest req) {
    return (JsonRpcHandler) req.getServletContext().getAttribute(
        "jsonRpcHandler");
  }
}

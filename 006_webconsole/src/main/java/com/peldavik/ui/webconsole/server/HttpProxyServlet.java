/*
 * Proxies GET and POST requests from logged-in super users to the status page server of a service
 * or client, named by the first path segment after the servlet path. handle checks the HTTP
 * session for a UserSession and the user's role, builds a ProxyTarget from the request, looks up
 * the service description through the management session, and resolves the status page URL and
 * token. putTargetContentToOutput then opens an HttpURLConnection with basic authentication. GET
 * responses are streamed back line by line, with root-relative href and action attributes
 * rewritten to point at this proxy. POST parameters are forwarded form-encoded, after which the
 * browser is redirected back to the same URL.
 */
package com.peldavik.ui.webconsole.server;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;
import com.peldavik.api.AuthenticatedUser;
import com.peldavik.api.ManagementSession;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.IpAddressUtils;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MGMTAPI$ServiceDescription$NetworkEndpoint;
import com.peldavik.proto.MGMTAPI$ServiceDescription$NetworkEndpoint$Protocol;
import com.peldavik.proto.MGMTAPI$ServiceType;
import com.peldavik.proto.MGMTAPI$UserRole;
import com.peldavik.statusserver.StatusPageTemplate;
import com.peldavik.ui.webconsole.shared.ServletConstants;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.eclipse.jetty.io.EofException;

/**
 * Servlet to proxy the request to other web pages. Used for embedding status pages to Web Console.
 */
public class HttpProxyServlet extends HttpServlet {
  /**
   * The only two methods the proxy forwards; name() is passed unchanged to setRequestMethod.
   */
  enum HttpMethod {
    GET, POST
  }

  /**
   * Applied both as the connect and as the read timeout, in milliseconds, and quoted in seconds in
   * the gateway-timeout message; the default given here is 60 seconds.
   */
  private static final TimeConstant REQUEST_TIMEOUT =
      new TimeConstant("http.proxy.connectTimeout", 60, TimeUnit.SECONDS);

  /**
   * Name of the cookie that records the full requested URL when a request without a user session
   * is redirected to the web console root.
   */
  private static final String REDIRECT_AFTER_AUTH_TO = "redirect_auth";

  private static final long serialVersionUID = 1L;

  /**
   * Every type is queried so that a single lookup finds the uuid whether it belongs to a service
   * or to a client.
   */
  private static final List<MGMTAPI$ServiceType> ALL_SERVICE_TYPES = Collections.unmodifiableList(
          Arrays.asList(MGMTAPI$ServiceType.METADATA_SERVICE,
                  MGMTAPI$ServiceType.STORAGE_SERVICE,
                  MGMTAPI$ServiceType.DIRECTORY_SERVICE,
                  MGMTAPI$ServiceType.CLIENT,
                  MGMTAPI$ServiceType.API_PROXY,
                  MGMTAPI$ServiceType.NFS_PROXY,
                  MGMTAPI$ServiceType.WEBCONSOLE,
                  MGMTAPI$ServiceType.S3_PROXY));

  /**
   * Simple regex to detect if link is referencing resource at the root like /static/url or action /url This is to match
   * and replace internal links and that should be proxied to for example. Matching group is the quote symbol ' or ".
   */
  private static final Pattern INTERNAL_LINK_PATTERN = Pattern.compile("href=(\"|')/");
  /**
   * Same as INTERNAL_LINK_PATTERN but for form action attributes, so that form submissions also go
   * through the proxy.
   */
  private static final Pattern ACTION_LINK_PATTERN = Pattern.compile("action=(\"|')/");

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Any exception escaping handle is logged at warning level and becomes a generic 500 page
    // without a stack trace; doGet does the same.
    try {
      handle(req, resp, HttpMethod.POST);
    } catch (Exception e) {
      Logging.logError(Logging.LEVEL_WARN, this, e);
      StatusPageTemplate.sendInternalServerErrorWithoutStack(null, resp);
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      handle(req, resp, HttpMethod.GET);
    } catch (Exception e) {
      Logging.logError(Logging.LEVEL_WARN, this, e);
      StatusPageTemplate.sendInternalServerErrorWithoutStack(null, resp);
    }
  }

  private void handle(HttpServletRequest req, HttpServletResponse resp, HttpMethod httpMethod) throws Exception {
    // Passing false means an anonymous request does not create a session just to be rejected.
    HttpSession httpSession = req.getSession(false);
    UserSession userSession;
    // The UserSession is stored under this attribute by
    // XssuiRemoteServiceServlet.createUserSession; no session or no attribute means the user is
    // not logged in.
    if (httpSession == null || (userSession = (UserSession) httpSession.getAttribute(
            XssuiRemoteServiceServlet.USER_SESSION_ATTR)) == null) {
      String redirectToGWT = req.getRequestURL().toString().replace(req.getRequestURI(), "");

      Cookie redirectCookie = new Cookie(REDIRECT_AFTER_AUTH_TO, req.getRequestURL().toString());
      redirectCookie.setMaxAge(300);
      redirectCookie.setPath("/");

      resp.addCookie(redirectCookie);
      resp.sendRedirect(redirectToGWT);
      return;
    }
    AuthenticatedUser user = userSession.getAuthenticatedUser();
    // Only SUPER_USER and SUPER_USER_READONLY may use the proxy; a user with no role at all is
    // rejected the same way, with 401.
    if (user.getAllowedUserRole() == null || (
            user.getAllowedUserRole() != MGMTAPI$UserRole.SUPER_USER && user.getAllowedUserRole() != MGMTAPI$UserRole.SUPER_USER_READONLY)) {
      resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
              "Unauthorized: You have not sufficient privileges.");
      return;
    }
    // A missing or empty path info leaves the uuid null, which is answered with 400 before any
    // lookup.
    final ProxyTarget target = new ProxyTarget(req);
    if (target.getTargetUuid() == null || target.getTargetUuid().isEmpty()) {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid URL: target uuid is not defined");
      return;
    }

    ManagementSession session = userSession.getMgmtSession();
    MGMTAPI$ServiceDescription service = null;
    try {
      service = requestServiceDescription(target.getTargetUuid(), session);
    } catch (IOException | IllegalStateException e) {
      // Exception details go only to the log; the page shown to the user names the uuid but
      // nothing else.
      Logging.logMessage(Logging.LEVEL_WARN, this,
              "An error occurred while fetching status page data for service/client %s: %s",
              target.getTargetUuid(), e
      );
      StatusPageTemplate.sendInternalServerErrorWithoutStack(
              String.format(
                      "An unexpected error occurred while fetching status page data for the target %s (see the logs for more " +
                              "details)", target.getTargetUuid()), resp);
      return;
    }

    // null means no service or client of any type has this uuid.
    if (service == null) {
      StatusPageTemplate.sendPageNotFoundError(req.getRequestURL().toString(), "Unknown service (" + target.getTargetUuid() + ")", resp);
      return;
    }
    if (!service.hasStatusServer()) {
      String msg;
      msg = "The service/client " + target.getTargetUuid() + " has no status page configured";
      Logging.logMessage(Logging.LEVEL_ERROR, this, msg);
      StatusPageTemplate.sendPageNotFoundError(req.getRequestURL().toString(), msg, resp);
      return;
    }
    try {
      // Throws IllegalStateException when the endpoint lacks an address or port or has an unknown
      // protocol, and IOException when the address cannot be resolved.
      target.setStatusServer(service);
    } catch (IOException | IllegalStateException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Could not determine status page URL for %s: %s",
              target.getTargetUuid(), e.getMessage()
      );
      StatusPageTemplate.sendInternalServerErrorWithoutStack(
              "Could not determine status page URL. See logs for details.", resp);
      return;
    }

    if (Strings.isNullOrEmpty(target.getStatusPageUrl())) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
              "Could not detect the status page address for target %s", target.getTargetUuid()
      );
      StatusPageTemplate.sendInternalServerErrorWithoutStack(null, resp);
      return;
    }
    //output targetURL to the output. If there is an exception, let the caller handle it
    try {
      // Timeouts and interruption become 504, an EofException while writing becomes 500, and an
      // unresolvable host becomes a not-found page; any other exception propagates to doGet or
      // doPost.
      putTargetContentToOutput(req, resp, target, httpMethod);
    } catch (SocketTimeoutException | InterruptedException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
              "Failed processing http request to %s:%d (%s): %s",
              service.getStatusServer().getIpAddress(), service.getStatusServer().getPort(),
              target.getStatusPageUrl(), e
      );
      resp.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT,
              "Status server for target " + target.getTargetUuid() + " did not respond to request within " +
              REQUEST_TIMEOUT.getInS() + " seconds");
    } catch (EofException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
              "Failed to load the page content from %s:%d probably due to interrupted or closed connection: %s",
              service.getStatusServer().getIpAddress(), service.getStatusServer().getPort(),
              e.getMessage());
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "Loading of the status page content has been interrupted");
    } catch (UnknownHostException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
              "%s:%d is unresolvable: %s",
              service.getStatusServer().getIpAddress(), service.getStatusServer().getPort(),
              e.getMessage());
      StatusPageTemplate.sendPageNotFoundError(req.getRequestURL().toString(), "Couldn't resolve status server address", resp);
    }
  }

  /**
   * Connects to the target URL and piping available data to the Stream.
   */
  private void putTargetContentToOutput(HttpServletRequest req, HttpServletResponse resp, ProxyTarget target, HttpMethod httpMethod)
          throws Exception {
    // Set before getWriter is called so that the writer encodes in UTF-8; the type stays text/html
    // even for downloads.
    resp.setCharacterEncoding("UTF-8");
    resp.setContentType("text/html");
    HttpURLConnection conn = null;
    BufferedReader br = null;
    OutputStream os = null;
    PrintWriter out = null;

    try {
      URL url = new URL(target.getStatusPageUrl());

      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout((int) REQUEST_TIMEOUT.getInMs());
      conn.setReadTimeout((int) REQUEST_TIMEOUT.getInMs());

      // The password is the per-service token from the service description, combined with a fixed
      // user name.
      String userpass = "StatusServerAdmin" + ":" + target.getToken();
      String basicAuth = new String(Base64.getEncoder().encode(userpass.getBytes()));

      conn.setUseCaches(false);
      conn.setDoInput(true);
      conn.setRequestProperty("Authorization", "Basic " + basicAuth);

      switch (httpMethod) {
        case POST:
          conn.setRequestMethod(httpMethod.name());
          conn.setDoOutput(true);
          StringBuilder postData = new StringBuilder();
          // Each parameter name is sent once with only its first value, e.g. a=1 and b="x y"
          // become "a=1&b=x+y".
          for (String attribute : req.getParameterMap().keySet()) {
            if (postData.length() > 0) {
              postData.append("&");
            }
            postData.append(URLEncoder.encode(attribute, StandardCharsets.UTF_8)).append("=")
                .append(URLEncoder.encode(req.getParameter(attribute), StandardCharsets.UTF_8));
          }

          // The body must be written before maybeHandleErrorResponse reads the response code,
          // because reading the code completes the request.
          os = conn.getOutputStream();
          doPostOnTarget(os, postData.toString());
          if (maybeHandleErrorResponse(this, conn, httpMethod, target.getStatusPageUrl(), req, resp)) {
            return;
          }
          // The target's POST response body is not relayed; the browser instead reloads the same
          // proxy URL, which arrives here as a GET.
          resp.sendRedirect(req.getRequestURL().toString());
          return;
        default:
          // GET will be processed below
          conn.setRequestMethod(httpMethod.name());
          // For GET, reading the response code inside maybeHandleErrorResponse is what sends the
          // request.
          if (maybeHandleErrorResponse(this, conn, httpMethod, target.getStatusPageUrl(), req, resp)) {
            return;
          }
      }

      // The body is always decoded as UTF-8, whatever charset the target declares.
      br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
      out = resp.getWriter();
      boolean requestedToDownload = false;

      // A download value equal to the LOG query value gives a .txt file name; any other non-empty
      // value is used as the extension as given. Downloads are not wrapped in pre, but their links
      // are still rewritten.
      String requestedDownload = req.getParameter(ServletConstants.QueryKey.DOWNLOAD.getValue());
      if (requestedDownload != null && !requestedDownload.isEmpty()) {
        requestedToDownload = true;
        if (requestedDownload.equals(ServletConstants.QueryValue.LOG.getValue())) {
          resp.setHeader("Content-Disposition",
                  "attachment; filename=" + target.generateFileName("txt"));
        } else {
          resp.setHeader("Content-Disposition",
                  "attachment; filename=" + target.generateFileName(requestedDownload));
        }
      }

      outputTargetContent(br, out, target, !requestedToDownload);

    } finally {
      // The writer is flushed before closing so that buffered content reaches the client, and
      // disconnect releases the connection to the status server.
      if (os != null) {
        os.close();
      }
      if (br != null) {
        br.close();
      }
      if (out != null) {
        out.flush();
        out.close();
      }
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Checks whether given connection has error response code and writes corresponding error on response.
   *
   * @return <code>true</code> if error was written to response
   */
  private static boolean maybeHandleErrorResponse(Object logContext, HttpURLConnection conn, HttpMethod httpMethod,
                                                  String statusPageUrl, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    int responseCode;
    String responseMessage;
    try {
      // getResponseCode sends the request if it has not been sent yet, so network failures surface
      // here. NoRouteToHostException is a SocketException and must be caught before it; failures
      // map to 408 for a timeout, 404 for no route and 503 for any other socket error.
      responseCode = conn.getResponseCode();
      responseMessage = conn.getResponseMessage();
    } catch (SocketTimeoutException e) {
      responseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
      responseMessage = e.getMessage();
    } catch (NoRouteToHostException e) {
      responseCode = HttpURLConnection.HTTP_NOT_FOUND;
      responseMessage = e.getMessage();
    } catch (SocketException e) {
      responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
      responseMessage = e.getMessage();
    }
    // Any code of 400 or more is written to the response, while codes below 400, including
    // redirects, count as success. On 404, IP addresses in the message are masked as "***"; the
    // other messages name only the proxy URL, and the internal status page URL appears only in the
    // log.
    if (responseCode >= 400) {
      if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        StatusPageTemplate.sendPageNotFoundError(req.getRequestURL().toString(), IpAddressUtils.replaceAllIpMatches(responseMessage, "***"), resp);
      } else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
        Logging.logMessage(Logging.LEVEL_WARN, logContext,
            "(%s) Failed to connect to status page %s: %s %s.",
            httpMethod.name(), statusPageUrl, responseCode, responseMessage);
        resp.sendError(responseCode,
            " Failed to connect to status page "
                + req.getRequestURL().toString()
                + " (see logs for more details)");
      } else {
        Logging.logMessage(Logging.LEVEL_WARN, logContext,
            "(%s) An error occured on status page %s: %s %s. Check status server logs for more details.",
            httpMethod.name(), statusPageUrl, responseCode, responseMessage);
        resp.sendError(responseCode,
            "An error occured on the status page "
                + req.getRequestURL().toString()
                + " (see logs for more details)");
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Pipes the data to the PrintStream.
   */
  private static void outputTargetContent(
      BufferedReader in, PrintWriter out, ProxyTarget target, boolean renderAsHtml) throws IOException {
    String inputLine;
    int count = 0;
    boolean dataProvidedNotHTML = false;
    while ((inputLine = in.readLine()) != null) {
      // Only the first line decides the wrapping: when rendering as HTML and that line lacks the
      // exact text "<html>", the whole output goes inside pre tags.
      if (count == 0 && renderAsHtml) {
        if (!inputLine.contains("<html>")) {
          dataProvidedNotHTML = true;
          out.println("<pre>");
        }
      }
      // Rewriting is applied line by line, so each line is matched separately, and every line is
      // written with the writer's own line terminator.
      String finalAlteredLink = proxifyInternalLinks(inputLine, target.getProxyBase());
      finalAlteredLink = proxifyActionLinks(finalAlteredLink, target.getProxyBase());
      out.println(finalAlteredLink);
      ++count;
    }
    if (dataProvidedNotHTML) {
      out.println("</pre>");
    }
  }

  /**
   * Writes all post parameters to target using OutputStream.
   */
  private static void doPostOnTarget(OutputStream os, String postData) throws IOException {
    // An empty body writes nothing, but the stream is still flushed.
    if (postData != null && !postData.isEmpty()) {
      os.write(postData.getBytes(StandardCharsets.UTF_8));
    }
    os.flush();
  }

  @Nullable
  private static MGMTAPI$ServiceDescription requestServiceDescription(final String serviceUuid, final ManagementSession session) throws IOException {
    // Empty uuids are rejected with IllegalStateException; if several descriptions match, only the
    // first is used, and none gives null.
    if (Strings.isNullOrEmpty(serviceUuid)) {
      throw new IllegalStateException(
          "Service/client uuid must be defined.");
    }
    final List<MGMTAPI$ServiceDescription> services =
        session.getServices(ALL_SERVICE_TYPES,
            serviceUuid);
    if (services == null || services.isEmpty()) {
      return null;
    }

    return services.get(0);
  }

  /**
   * Finds all urls starting with '/'(href=/url) and makes them relative to the base url (href=http://host:port/url).
   */
  @VisibleForTesting
  static String proxifyInternalLinks(String input, String base) {
    Matcher m = INTERNAL_LINK_PATTERN.matcher(input);
    StringBuffer sb = new StringBuffer();
    String attributeBase = HtmlEscapers.htmlEscaper().escape(base);
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(
          m.group(1).contains("'") ? "href='" + attributeBase : "href=\"" + attributeBase));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Same rewriting as proxifyInternalLinks, applied to action attributes.
   */
  private static String proxifyActionLinks(String input, String base) {
    Matcher m = ACTION_LINK_PATTERN.matcher(input);
    StringBuffer sb = new StringBuffer();
    String attributeBase = HtmlEscapers.htmlEscaper().escape(base);
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(
          m.group(1).contains("'") ? "action='" + attributeBase : "action=\"" + attributeBase));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Holds the uuid and remaining path parsed from the request, the proxy base used for link
   * rewriting, and, once setStatusServer has run, the status page URL and token.
   */
  public static class ProxyTarget {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private static final String URL_HASH_PROPERTY = "#";
    private static final String ENCODED_URL_HASH_PROPERTY = "%23";
    /**
     * Absolute URL of this proxy for the current target, normally ending in "/" so that rewritten
     * links join cleanly.
     */
    private final String proxyBase;
    private String targetUuid;
    private String targetPath;
    private String statusPageUrl;
    private String token;
    private MGMTAPI$ServiceDescription$NetworkEndpoint statusServer;

    /**
     * For request URI "/console/proxy/abc/status/x" with path info "/abc/status/x", targetUuid is
     * "abc", targetPath is "/status/x", and the base is "/console/proxy/abc/". With a path info of
     * just "/abc", targetPath becomes empty.
     */
    public ProxyTarget(HttpServletRequest req) {
      String path = req.getPathInfo();

      if (!Strings.isNullOrEmpty(path)) {
        List<String> split = Splitter.on("/").omitEmptyStrings().splitToList(path);
        if (!split.isEmpty()) {
          targetUuid = split.get(0);
        }

        //extract rest of the path as well
        targetPath =
            Strings.isNullOrEmpty(targetUuid) ? path : path.replaceFirst(Pattern.quote("/" + targetUuid), "");
      }
      String base;
      if (Strings.isNullOrEmpty(path)) {
        String requestURI = req.getRequestURI();
        base = requestURI.endsWith("/") ? requestURI : requestURI + "/";
      } else {
        base = req.getRequestURI()
            .replace(path, Strings.isNullOrEmpty(targetUuid) ? "/" : "/" + targetUuid + "/");
      }

      this.proxyBase = detectProxyScheme(req) + "://" + detectProxyHost(req) + base;
    }

    /**
     * Resolves the status page URL and token from the given service's status server.
     */
    public void setStatusServer(MGMTAPI$ServiceDescription service) throws IOException {
      // The asserts only run when assertions are enabled; this must be called before
      // getStatusPageUrl and getToken return useful values.
      assert service != null : "Service must not be null";
      assert service.getStatusServer() != null : "Status server of the service must not be null";

      statusServer = service.getStatusServer();
      this.statusPageUrl = generateTargetUrl(convertToScheme(statusServer.getProtocol()),
              determineServiceAddress(service.getStatusServer(), service.getServiceName()),
              statusServer.getPort(),
              targetPath);
      this.token = service.getStatusServerToken();
    }

    public String getProxyBase() {
      return proxyBase;
    }

    public String getTargetUuid() {
      return targetUuid;
    }

    public String getStatusPageUrl() {
      assert statusServer != null : "Status server is not set";
      return statusPageUrl;
    }

    public String getToken() {
      return token;
    }

    /**
     * @param extension e.g. json, yaml, log, xml.
     */
    public String generateFileName(String extension) {
      // For uuid "abc", targetPath "/logs/today" and extension "txt", this gives
      // "abc_logs_today_<yyyyMMdd-HHmmss>.txt". A path starting with "/" supplies its own
      // separator, while other paths get a "_" added. With neither a uuid nor a path the name
      // starts with "untitled". The timestamp uses the server's local time.
      StringBuilder result = new StringBuilder();
      if (!Strings.isNullOrEmpty(targetUuid)) {
        result.append(targetUuid);
      }
      if (!Strings.isNullOrEmpty(targetPath)) {
        if (!targetPath.startsWith("/")) {
          result.append("_");
        }
        result.append(targetPath.replaceAll("/", "_"));
      }
      if (result.length() == 0) {
        result.append("untitled");
      }
      result.append("_").append(LocalDateTime.now().format(DATE_FORMAT));
      if (!Strings.isNullOrEmpty(extension)) {
        result.append(".").append(extension);
      }
      return result.toString();
    }

    @VisibleForTesting
    static String determineServiceAddress(MGMTAPI$ServiceDescription$NetworkEndpoint host,
                                          String serviceName) throws IOException {
      // Both the address and the port must be registered, otherwise IllegalStateException is
      // thrown.
      if (!host.hasIpAddress() || !host.hasPort()) {
        throw new IllegalStateException("Status server is not fully registered: " + host);
      }

      String statusServerAddress = host.getIpAddress();
      try {
        final InetAddress inetAddress = InetAddress.getByName(statusServerAddress);
        if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()) {
          statusServerAddress = serviceName;
        } else if (inetAddress instanceof Inet6Address) {
          statusServerAddress = "[" + statusServerAddress + "]";
        }

        return statusServerAddress;
      } catch (UnknownHostException e) {
        throw new IOException("No unique address could be found for the specified host: " + statusServerAddress);
      }
    }

    @VisibleForTesting
    static String generateTargetUrl(String scheme, String address, int port, String targetPath) {
      StringBuilder builder = new StringBuilder();
      builder.append(scheme)
              .append("://")
              .append(address)
              .append(":")
              .append(port);

      // A path without a leading "/" gets one, e.g. "a#b" becomes "/a%23b"; with an empty path the
      // URL ends at the port.
      if (targetPath != null && !targetPath.isEmpty()) {
        //a "#" in the path is encoded as %23 so that it stays part of the path
        targetPath = targetPath.replace(URL_HASH_PROPERTY, ENCODED_URL_HASH_PROPERTY);
        builder.append(targetPath.startsWith("/") ? targetPath : "/" + targetPath);
      }
      return builder.toString();
    }

    private static String convertToScheme(MGMTAPI$ServiceDescription$NetworkEndpoint$Protocol protocol) {
      // Unknown protocol values throw IllegalStateException, which handle reports as a 500 page.
      switch (protocol) {
        case HTTP:
          return "http";
        case HTTPS:
          return "https";
        case NFS:
          return "nfs";
        case PLAIN:
          return "plain";
        default:
          throw new IllegalStateException("Unsupported scheme: " + protocol);
      }
    }

    private static String detectProxyScheme(HttpServletRequest request) {
      // Prefers X-Forwarded-Proto, then Front-End-Https set to "on", then the request's own
      // scheme, so rewritten links use the scheme the browser used in front of a reverse proxy.
      String scheme = request.getHeader("X-Forwarded-Proto");
      if (Strings.isNullOrEmpty(scheme)) {
        scheme = "on".equalsIgnoreCase(request.getHeader("Front-End-Https")) ? "https" : null;
      }
      if (Strings.isNullOrEmpty(scheme)) {
        scheme = request.getScheme();
      }
      return scheme;
    }

    private static String detectProxyHost(HttpServletRequest request) {
      // Prefers X-Forwarded-Host, then Host, and finally the server name and port.
      String host = request.getHeader("X-Forwarded-Host");
      if (Strings.isNullOrEmpty(host)) {
        host = request.getHeader("Host");
      }
      if (Strings.isNullOrEmpty(host)) {
        host = request.getServerName() + ":" + request.getServerPort();
      }
      return host;
    }
  }
}

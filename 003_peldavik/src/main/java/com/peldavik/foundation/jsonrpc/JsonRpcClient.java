/*
 * Sends JSON-RPC calls as HTTP POSTs through a Jetty HttpClient that the constructor starts and
 * close stops. Each call serializes the method name, a fixed id and the message fields from
 * JsonMessageConverter.messageToMap, and adds an Authorization header when credentials are stored.
 * It then checks the HTTP status and the reply's error member; the reply's result is not returned.
 * Cookies, including the JSESSIONID session cookie, live in the client's cookie store and are read
 * and changed under the endpoint URI.
 */
package com.peldavik.foundation.jsonrpc;

import static com.peldavik.proto.RPC$POSIXErrno.POSIX_ERROR_EIO;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.protobuf.Message;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonSource;
import com.peldavik.util.BinaryCodec;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class JsonRpcClient implements AutoCloseable {

  private final String endpoint;
  private final HttpClient httpClient;
  /**
   * Stay null until setCredentials; both must be non-null for call to send an Authorization
   * header.
   */
  private String username;
  private String password;

  @SneakyThrows
  public JsonRpcClient(String endpoint, SslContextFactory sslContextFactory) {
    this.endpoint = endpoint;

    if (sslContextFactory == null) {
      this.httpClient = new HttpClient();
    } else {
      this.httpClient = new HttpClient(sslContextFactory);
    }

    // The client must be running before any request; construction fails if start throws.
    httpClient.start();
  }

  /**
   * Stops the HttpClient and releases its threads and pooled connections. The client cannot be
   * used afterwards.
   */
  @Override
  @SneakyThrows
  public void close() {
    httpClient.stop();
  }

  /**
   * Takes effect on the next call; passing null for either value stops the header from being sent.
   */
  public void setCredentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public void clearAuthentication() {
    // Clears only Jetty's cached authentication results; the stored username and password are kept
    // and still sent by call.
    httpClient.getAuthenticationStore().clearAuthenticationResults();
  }

  @SneakyThrows
  public void call(String method, Message message) {
    Request request = httpClient.POST(endpoint);

    if (username != null && password != null) {
      // The value is "BASIC " followed by the BinaryCodec encoding of the UTF-8 bytes of
      // username:password.
      request.header("Authorization", "BASIC " + BinaryCodec.encode(
          (username + ":" + password).getBytes(Charsets.UTF_8)));
    }

    final StringContentProvider content = new StringContentProvider(
        buildRequestBody(method, message));

    request.content(content);

    ContentResponse response = request.send();

    // 401 is tested before the general status check, so authentication failures surface as
    // AccessDeniedException.
    if (response.getStatus() == 401) {
      throw new AccessDeniedException(response.getReason());
    }

    if (response.getStatus() != 200) {
      throw new DispatcherException(POSIX_ERROR_EIO,
          "API Service returned an error: " + response.getReason());
    }

    String responseBody = response.getContentAsString();

    // The reply must be a JSON object, because any other root fails this cast.
    Map o = (Map) JsonCodec.parse(new JsonSource(responseBody));

    final Object error = o.get(RpcRequest.ERROR_KEY);
    // Only a non-null error member counts as a failure; the rest of the reply is ignored.
    if (error != null) {
      throw new DispatcherException(POSIX_ERROR_EIO,
          "API Service returned an error: " + error);
    }
  }

  @SneakyThrows
  public void logout() {
    final URI target = new URI(endpoint).resolve("/logout");
    // Unlike call, this adds no Authorization header.
    Response response = httpClient.POST(target).send();

    if (response.getStatus() != 200) {
      throw new DispatcherException(POSIX_ERROR_EIO,
              "API Service returned an error: " + response.getReason());
    }
  }

  public void clearCookies() {
    final CookieStore cookies = httpClient.getCookieStore();
    // Cookies are read and removed under the same endpoint URI that addCookie stores them under.
    for (HttpCookie cookie : cookies.get(URI.create(endpoint))) {
      cookies.remove(URI.create(endpoint), cookie);
    }
  }

  public void addCookie(HttpCookie cookie) {
    httpClient.getCookieStore().add(URI.create(endpoint), cookie);
  }

  public HttpCookie getSessionCookie() {
    final List<HttpCookie> cookies =
            httpClient.getCookieStore().get(URI.create(endpoint));
    for (HttpCookie cookie : cookies) {
      // The name comparison is exact and case-sensitive; the first match wins.
      if (cookie.getName().equals("JSESSIONID")) {
        return cookie;
      }
    }
    return null;
  }

  private String buildRequestBody(String method, Message message) {
    Map req = Maps.newHashMap();
    req.put(RpcRequest.METHOD_KEY, method);
    // Every request carries id 1.
    req.put(RpcRequest.ID_KEY, 1);

    // A null message leaves params out entirely; e.g. call("ping", null) sends only method "ping"
    // and id 1.
    if (message != null) {
      // A fresh converter is enough here because messageToMap does not touch the registry.
      JsonMessageConverter converter = new JsonMessageConverter();
      final Object messageAsMap = converter.messageToMap(message);
      req.put(RpcRequest.PARAMS_KEY, messageAsMap);
    }

    return JsonCodec.serialize(req);
  }
}

package com.peldavik.s3.request2;

import com.peldavik.instrumentation.metrics.LatencyTimer;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Intermediate or final S3 response of requests
 */
public class Response2 {
  static final Charset CHARSET = StandardCharsets.UTF_8;

  private final Map headers;
  private final InputStream body;
  private final LatencyTimer releaser;
  private final String key;
  private final int statusCode;

  /**
   * Internal response constructor for convenience. Sets up an OK(200) or no content (204) response.
   *
   * @param headers are stored as a Map of header parameters for this message.
   */
  public Response2(Map headers, InputStream body, LatencyTimer releaser, String callId) {
    // Yields 204 only when both headers and body are null. Headers alone or a body alone give 200.
    this(headers == null && body == null ? 204 : 200, headers, body, releaser, callId);
  }

  public Response2(int code, Map headers, InputStream body, LatencyTimer releaser, String callId) {
    this.statusCode = code;
    this.headers = headers;
    this.body = body;
    this.releaser = releaser;
    this.key = callId;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public InputStream getBody() {
    return body;
  }

  public Map getHeaders() {
    return headers;
  }

  /**
   * Independent of the status code when the explicit-code constructor is used.
   */
  public boolean isEmpty() {
    return headers == null && body == null;
  }

  public void release() {
    // Stops the timer under the call id and throws NullPointerException if no timer was given.
    releaser.record(key);
  }
}

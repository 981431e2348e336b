package com.peldavik.s3.request2;

import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.auth.AuthContext;

/**
 * This abstract class is the base for all S3 requests, with attributes common to all requests.
 */
public abstract class BaseRequest {
  /**
   * The request context, i.e. URLs, parameters and headers.
   * The authentication header defines the tenant and authz credential.
   */
  private final AuthContext request;

  /**
   * Constructs the request metadata for all S3 requests at the proxy, using the HTTP metadata.
   *
   * @param request the authenticated HTTP message received from a client.
   */
  BaseRequest(AuthContext request) {
    // Non-null is required, but it is checked only when assertions are enabled.
    assert request != null;
    this.request = request;
  }

  /**
   * @return the object containing all header params, query params and body information
   */
  public AuthContext getRequest() {
    return request;
  }

  /**
   * @return a Context object identifying the tenant (account/user) making the call.
   */
  public ResourcePath getContext() {
    // Delegates to the AuthContext, so the tenant comes from the authenticated request.
    return (request.getContext());
  }

  @Override
  public String toString() {
    return request.toString();
  }
}

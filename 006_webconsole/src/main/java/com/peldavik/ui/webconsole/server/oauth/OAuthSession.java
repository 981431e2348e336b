package com.peldavik.ui.webconsole.server.oauth;

/**
 * State of an OpenID Connect login that is under way, kept in the HTTP session under
 * "oauth_session" from the redirect to the identity provider until the provider calls back.
 */
public class OAuthSession {
  private final String providerId;
  private final String state;

  public OAuthSession(String providerId, String state) {
    this.providerId = providerId;
    this.state = state;
  }

  public String getProviderId() {
    return providerId;
  }

  /** The random value the callback must carry back. */
  public String getState() {
    return state;
  }
}

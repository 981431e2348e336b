package com.peldavik.ui.webconsole.shared;

/**
 * Thrown to the console when a request needs a logged-in user with enough rights.
 */
public class AuthorizationException extends ServiceCallException {
  private static final long serialVersionUID = 1L;

  public enum AuthorizationErrorType {
    NOT_LOGGED_IN,
    INVALID_CREDENTIALS,
    INSUFFICIENT_PRIVILEGES
  }

  private AuthorizationErrorType type;

  @Deprecated
  AuthorizationException() {
    super();
  }

  public AuthorizationException(AuthorizationErrorType type) {
    super(type.name());
    this.type = type;
  }

  public AuthorizationErrorType getType() {
    return type;
  }
}

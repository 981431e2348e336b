package com.peldavik.ui.webconsole.client.ui.widgets.shared;

/**
 * Outcome of validating user input, with the message to show when it is invalid.
 */
public class ValidationResult {
  private static final ValidationResult VALID = new ValidationResult(true, "");

  private final boolean valid;
  private final String invalidMessage;

  private ValidationResult(boolean valid, String invalidMessage) {
    this.valid = valid;
    this.invalidMessage = invalidMessage;
  }

  public static ValidationResult valid() {
    return VALID;
  }

  public static ValidationResult invalid(String message) {
    return new ValidationResult(false, message);
  }

  public boolean isValid() {
    return valid;
  }

  public String getInvalidMessage() {
    return invalidMessage;
  }
}

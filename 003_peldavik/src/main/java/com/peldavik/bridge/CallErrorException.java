/*
 * An IOException that keeps the failing call's errno next to its message.
 */
package com.peldavik.bridge;

import java.io.IOException;

public class CallErrorException extends IOException {
  private static final long serialVersionUID = -979118121447551389L;

  private final int errno;

  public CallErrorException(int errno, String message) {
    super(message);
    // errno must be positive; this is checked only when assertions are enabled.
    assert errno > 0;
    this.errno = errno;
  }

  public int getErrno() {
    return errno;
  }
}

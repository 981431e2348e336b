/*
 * IOException that carries an RPC error either as a full error response or as a plain message;
 * each constructor sets one of the two and leaves the other null. The accessors read the response
 * when it is present and otherwise fall back to IO_ERROR, POSIX_ERROR_NONE, the message, or an
 * empty string. getErrorResponse turns the message form into a response, so either form can be
 * handed back to an RPC caller.
 */
package com.peldavik.foundation;

import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.io.IOException;

public class PBRPCException extends IOException {

  private static final long serialVersionUID = 7738545548226609755L;
  protected final RPC$RPCHeader$ErrorResponse response;
  protected final String message;

  /**
   * The formatted text lives only in the response; the Throwable message stays null, and the
   * overridden getMessage reports it instead.
   */
  public PBRPCException(RPC$ErrorType type, String format, Object... args) {
    this.response = RPC$RPCHeader$ErrorResponse.newBuilder()
        .setErrorType(type)
        .setErrorMessage(String.format(format, args)).build();
    this.message = null;
  }

  public PBRPCException(final RPC$RPCHeader$ErrorResponse response) {
    this.response = response;
    this.message = null;
  }

  protected PBRPCException(final String message) {
    this.message = message;
    this.response = null;
  }

  protected PBRPCException(final String format, final Object... args) {
    this(String.format(format, args));
  }

  /**
   * An ErrorResponseException is unwrapped to its response, while any other exception keeps only
   * its message; in both cases the original is kept as the cause.
   */
  public PBRPCException(final Exception exception) {
    super(exception.getMessage(), exception);
    if (exception instanceof ErrorResponseException) {
      response = ((ErrorResponseException) exception).getErrorResponse();
      this.message = null;
    } else {
      this.response = null;
      this.message = exception.getMessage();
    }
  }

  public RPC$ErrorType getErrorType() {
    if (response != null) {
      return response.getErrorType();
    }

    // This default applies to every exception built from a plain message.
    return RPC$ErrorType.IO_ERROR;
  }

  public RPC$POSIXErrno getPosixError() {
    if (response != null) {
      return response.getPosixErrno();
    }

    return RPC$POSIXErrno.POSIX_ERROR_NONE;
  }

  public String getErrorMessage() {
    if (response != null) {
      return response.getErrorMessage();
    }

    return message;
  }

  public String getDebugInfo() {
    if (response != null) {
      return response.getDebugInfo();
    }
    return "";
  }

  public String getRedirectTarget() {
    if (response != null) {
      return response.getRedirectTarget();
    }
    return "";
  }

  @Override
  public String getMessage() {
    if (response != null) {
      // For a response-backed exception the result reads type/errno: message / debug info.
      return response.getErrorType().toString()
          + "/"
          + response.getPosixErrno().toString()
          + ": "
          + response.getErrorMessage()
          + " / "
          + response.getDebugInfo();
    } else {
      return message;
    }
  }

  public RPC$RPCHeader$ErrorResponse getErrorResponse() {
    if (response != null) {
      return response;
    } else {
      assert message != null;
      // The built response carries IO_ERROR and POSIX_ERROR_NONE, because the getters fall back to
      // those values when response is null.
      return RPC$RPCHeader$ErrorResponse.newBuilder()
          .setErrorType(getErrorType())
          .setPosixErrno(getPosixError())
          .setErrorMessage(message)
          .build();
    }
  }
}

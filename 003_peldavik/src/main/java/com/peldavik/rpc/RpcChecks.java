/*
 * Static helpers for server-side handlers. Check methods throw an ErrorResponseException with a
 * chosen error type when a condition fails, builder methods return an ErrorResponse proto
 * directly, and converters take one from an exception. Every message passes through the private
 * format helper, which runs String.format only when arguments are present. shouldAbandon ties this
 * class to RetryPolicy by treating any error outside its default retryable set as final.
 */
package com.peldavik.rpc;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Error responses for RPC handlers and checks that end a request with one. A failed check throws
 * an ErrorResponseException without declaring it; the RPC server sends its response back.
 * Messages are String.format patterns when arguments are given.
 */
public class RpcChecks {

  /**
   * Only subclasses and classes in this package can construct it, and all members are static.
   */
  protected RpcChecks() {
  }

  // ---- checks ------------------------------------------------------------------------------

  /** INVALID_ARGUMENTS unless ok. */
  @SneakyThrows
  public static void checkArgument(boolean ok, String format, Object... args) {
    // SneakyThrows lets this checked exception leave a method that declares nothing, so callers
    // need no throws clause.
    if (!ok) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, format, args);
    }
  }

  /** As checkArgument, with the exception declared. */
  public static void checkOrFail(boolean ok, String format, Object... args)
      throws ErrorResponseException {
    // Same error type as checkArgument, but callers must catch or declare the exception.
    if (!ok) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, format, args);
    }
  }

  /** INVALID_STATE unless ok. */
  @SneakyThrows
  public static void checkState(boolean ok, String format, Object... args) {
    if (!ok) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_STATE, format, args);
    }
  }

  /** ACCESS_DENIED unless ok. */
  @SneakyThrows
  public static void checkAllowed(boolean ok, String format, Object... args) {
    if (!ok) {
      throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED, format, args);
    }
  }

  /** ENTITY_NOT_FOUND if the reference is null; returns it otherwise. */
  @SneakyThrows
  public static <T> T checkNotNull(T reference, String format, Object... args) {
    if (reference == null) {
      throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, format, args);
    }
    return reference;
  }

  /**
   * A condition (boolean) that must hold, INVALID_ARGUMENTS otherwise, or a reference that must
   * not be null, ENTITY_NOT_FOUND otherwise.
   */
  public static <T> T require(T conditionOrReference, String format, Object... args) {
    // Dispatches on the runtime type. require(false, ...) throws INVALID_ARGUMENTS, require(null,
    // ...) throws ENTITY_NOT_FOUND because null is not a Boolean, and require(user, ...) returns
    // user.
    if (conditionOrReference instanceof Boolean) {
      checkArgument((Boolean) conditionOrReference, format, args);
      // Returns the Boolean itself, which can only be true at this point.
      return conditionOrReference;
    }
    return checkNotNull(conditionOrReference, format, args);
  }

  // ---- error responses ----------------------------------------------------------------------

  public static RPC$RPCHeader$ErrorResponse getErrorResponse(RPC$ErrorType type, String format,
      Object... args) {
    // Sets only the type and the formatted message; posixError also sets an errno.
    return RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(type)
        .setErrorMessage(format(format, args)).build();
  }

  /** An ERRNO error. */
  public static RPC$RPCHeader$ErrorResponse posixError(RPC$POSIXErrno errno, String format,
      Object... args) {
    return RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.ERRNO)
        .setPosixErrno(errno).setErrorMessage(format(format, args)).build();
  }

  /** A failed operation without a more specific kind: ERRNO with EIO, not retried. */
  public static RPC$RPCHeader$ErrorResponse error(String format, Object... args) {
    return posixError(RPC$POSIXErrno.POSIX_ERROR_EIO, format, args);
  }

  public static RPC$RPCHeader$ErrorResponse eagainError(String message) {
    // The message is passed as a format with no arguments, so it is used as is, percent signs
    // included.
    return posixError(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, message);
  }

  public static RPC$RPCHeader$ErrorResponse invalidArgument(String message) {
    return getErrorResponse(RPC$ErrorType.INVALID_ARGUMENTS, message);
  }

  public static RPC$RPCHeader$ErrorResponse notFound(String message) {
    return getErrorResponse(RPC$ErrorType.ENTITY_NOT_FOUND, message);
  }

  public static RPC$RPCHeader$ErrorResponse internalError(String message) {
    return getErrorResponse(RPC$ErrorType.INTERNAL_SERVER_ERROR, message);
  }

  public static RPC$RPCHeader$ErrorResponse internalError(Throwable t) {
    return internalError(String.valueOf(t));
  }

  public static RPC$RPCHeader$ErrorResponse internalError(Throwable t, String message) {
    // Yields e.g. "flush failed: java.io.IOException: disk full", since the throwable appears
    // through its toString.
    return internalError(message + ": " + t);
  }

  public static RPC$RPCHeader$ErrorResponse interrupted(String message) {
    return internalError("interrupted: " + message);
  }

  public static RPC$RPCHeader$ErrorResponse ioError(String message) {
    return getErrorResponse(RPC$ErrorType.IO_ERROR, message);
  }

  public static RPC$RPCHeader$ErrorResponse ioError(IOException e) {
    // Takes the same path as toErrorResponse, so an error response carried by the exception is
    // kept instead of being replaced by IO_ERROR.
    return toErrorResponse(e);
  }

  public static RPC$RPCHeader$ErrorResponse unavailable(String message) {
    return getErrorResponse(RPC$ErrorType.DEVICE_NOT_AVAILABLE, message);
  }

  public static RPC$RPCHeader$ErrorResponse backlogFull(String message) {
    return getErrorResponse(RPC$ErrorType.QUEUE_FULL, message);
  }

  public static RPC$RPCHeader$ErrorResponse fileInUse(String message) {
    return getErrorResponse(RPC$ErrorType.ENTITY_IN_USE, message);
  }

  public static RPC$RPCHeader$ErrorResponse retryResponse() {
    return getErrorResponse(RPC$ErrorType.RETRY, "retry the request");
  }

  public static RPC$RPCHeader$ErrorResponse corruptDataError(String format, Object... args) {
    return getErrorResponse(RPC$ErrorType.OBJECT_CHECKSUM_MISMATCH, format, args);
  }

  public static RPC$RPCHeader$ErrorResponse versionMismatchError(long objectNumber,
      long expectedVersion, long storedVersion) {
    return getErrorResponse(RPC$ErrorType.OBJECT_VERSION_MISMATCH,
        "object %d: expected version %d, stored version %d", objectNumber, expectedVersion,
        storedVersion);
  }

  /** REDIRECT to the given server. */
  public static RPC$RPCHeader$ErrorResponse redirectTo(InetSocketAddress target) {
    String redirect = "direct:" + target.getHostString() + ":" + target.getPort();
    return RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(RPC$ErrorType.REDIRECT)
        .setRedirectTarget(redirect).setErrorMessage("redirect to " + redirect).build();
  }

  // ---- from exceptions ----------------------------------------------------------------------

  /**
   * The response an exception carries (ErrorResponseException, PBRPCException); other
   * IOExceptions give IO_ERROR, anything else INTERNAL_SERVER_ERROR.
   */
  public static RPC$RPCHeader$ErrorResponse toErrorResponse(Throwable t) {
    // Wrapping the throwable lets ErrorResponseException's constructor pick the error type from
    // it.
    return new ErrorResponseException(t).getErrorResponse();
  }

  public static RPC$RPCHeader$ErrorResponse fromDispatcherException(DispatcherException e) {
    return e.getErrorResponse();
  }

  public static RPC$RPCHeader$ErrorResponse toErrorResponse(PBRPCException e) {
    return e.getErrorResponse();
  }

  /** True for errors that repeating the operation cannot cure: those the retry policy never retries. */
  public static boolean shouldAbandon(RPC$RPCHeader$ErrorResponse error) {
    // Any type missing from the policy's default retryable set counts as final, even if a channel
    // configured with its own set would retry it.
    return !RetryPolicy.defaultRetryableErrors.contains(error.getErrorType());
  }

  /** "TYPE[/ERRNO]: message", for logs. */
  public static String describe(RPC$RPCHeader$ErrorResponse error) {
    // Null means there is no error and prints as "none" instead of failing.
    if (error == null) {
      return "none";
    }
    // The errno is added only for ERRNO, e.g. "ERRNO/POSIX_ERROR_EIO: write failed".
    return error.getErrorType()
        + (error.getErrorType() == RPC$ErrorType.ERRNO ? "/" + error.getPosixErrno() : "")
        + ": " + error.getErrorMessage();
  }

  private static String format(String format, Object[] args) {
    // Without arguments the format is taken literally, and null becomes "null", so a plain message
    // containing a percent sign is never parsed. With arguments String.format runs, and a pattern
    // that does not fit them throws.
    return args == null || args.length == 0 || format == null ? String.valueOf(format)
        : String.format(format, args);
  }
}

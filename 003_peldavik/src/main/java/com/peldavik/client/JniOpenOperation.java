/*
 * Runs an open-by-id through the native client, turns the reply into a result with the subclass's
 * extractResult, and always closes the handle it got back. Errors are sorted into three outcomes:
 * IOException for illegal argument or state, EAGAIN on a blocking operation meaning not done, and
 * every other DispatcherException passed on. Metrics are updated around the call, and the callback
 * gets fail, succeed or nothing, depending on that outcome.
 */
package com.peldavik.client;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.JNI;
import com.peldavik.proto.JNI$OpenResponse;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;

import java.io.IOException;

abstract class JniOpenOperation implements Operation {
  final MaintenanceClient owner;
  private final String adapterName;
  private final long fileId;
  private final int openFlags;
  protected final String fileName;
  private final boolean nonBlocking;
  private final boolean overlayOnly;

  JniOpenOperation(
      MaintenanceClient owner,
      String adapterName,
      String fileName,
      long fileId,
      int openFlags,
      boolean nonBlocking,
      boolean overlayOnly) {
    this.owner = owner;
    this.adapterName = adapterName;
    this.openFlags = openFlags;
    this.fileName = fileName;
    this.fileId = fileId;
    this.nonBlocking = nonBlocking;
    this.overlayOnly = overlayOnly;
  }

  @Override
  public boolean execute(com.peldavik.foundation.concurrent.ResultHandler callback) {
    // The in-flight gauge is raised here and lowered after the close, so the two must stay paired
    // on each path that returns normally.
    MaintenanceClient.jniInflightMetric.adjust(logTag(), 1.0);
    final LatencyTimer timer = MaintenanceClient.jniLatencyMetric.start();

    Object result = null;
    IOException exception = null;
    boolean isDone = true;
    JNI$OpenResponse response = null;
    try {
      // the native call raises DispatcherException without declaring it
      if (false) {
        throw (DispatcherException) null;
      }
      // Opens with a fixed zero offset, the maintenance I/O policy and THIS_OVERLAY_ONLY mode;
      // only the file name, id, flags and overlayOnly vary per operation.
      response = owner.nativeClient.openFileByIdWithOffset(
          null,
          fileName,
          fileId,
          openFlags,
          0L,
          false,
          true,
          MaintenanceClient.maintenanceIoPolicy,
          overlayOnly,
          MRCLOWLEVEL$CreateOrOpenRequest$OpenByIdMode.THIS_OVERLAY_ONLY);
      // If extractResult throws IllegalArgumentException or IllegalStateException, the response is
      // already set, so the file is still closed below.
      result = extractResult(response);
    } catch (IllegalArgumentException | IllegalStateException e) {
      exception =
          new IOException(
              "JniAdapter illegal arg or state: "
                  + adapterName
                  + " at "
                  + e.getStackTrace()[1].toString(),
              e.getCause());
    } catch (DispatcherException dee) {
      MaintenanceClient.jniErrnosMetric.record(dee.getPosixError().getNumber());
      // For a blocking operation EAGAIN is not an error: isDone turns false and no callback is
      // made, so the task can run again.
      if (!nonBlocking && dee.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN) {
        isDone = false;
      } else {
        exception = dee;
      }
    }
    // Closing depends only on having a response, so the handle opened above is released whether
    // extraction succeeded or not.
    if (response != null) {
      try {
        // the native call raises DispatcherException without declaring it
        if (false) {
          throw (DispatcherException) null;
        }
        owner.nativeClient.closeFile(null, response.getFileHandle());
      } catch (DispatcherException e) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "could not close %s:%d because %s", fileName, fileId, e);
        MaintenanceClient.jniErrnosMetric.record(e.getPosixError().getNumber());
        // An EAGAIN on close also marks the operation not done, dropping an already extracted
        // result; with nonBlocking set it becomes the failure instead.
        if (!nonBlocking && e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN) {
          isDone = false;
        } else {
          exception = e;
        }
      }
    }
    timer.record(logTag());
    MaintenanceClient.jniInflightMetric.adjust(logTag(), -1.0);
    // fail() wins even when isDone is false. The method then returns true.
    if (exception != null) {
      callback.fail(exception);
    } else if (isDone) {
      callback.succeed(result);
    }
    // Example: a blocking open returning EAGAIN with no exception gives false; a non-blocking one
    // stores the exception, calls fail and gives true.
    return isDone || exception != null;
  }

  abstract Object extractResult(JNI$OpenResponse response);

  private String logTag() {
    return "jni=" + adapterName;
  }

  @Override
  public boolean isNonBlocking() {
    return nonBlocking;
  }
}

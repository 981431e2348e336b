/*
 * Runs the subclass's run() once, keeping the in-flight gauge and latency timer around it, and
 * maps the outcome to the callback. Illegal argument or state becomes an IOException for fail;
 * EAGAIN on a blocking operation leaves the callback untouched and reports not done; any other
 * DispatcherException goes to fail; otherwise succeed gets run's result.
 */
package com.peldavik.client;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;

import java.io.IOException;

abstract class JniSimpleOperation implements Operation {
  final MaintenanceClient owner;

  private final String jniName;
  private final boolean nonBlocking;

  JniSimpleOperation(MaintenanceClient client, String name, boolean nonBlocking) {
    this.owner = client;
    this.jniName = name;
    this.nonBlocking = nonBlocking;
  }

  @Override
  public boolean execute(com.peldavik.foundation.concurrent.ResultHandler callback) {
    MaintenanceClient.jniInflightMetric.adjust(logTag(), 1.0);
    final LatencyTimer timer = MaintenanceClient.jniLatencyMetric.start();
    Object result = null;
    IOException exception = null;
    boolean isDone = true;
    try {
      // run() raises DispatcherException without declaring it
      if (false) {
        throw (DispatcherException) null;
      }
      // run must return the value to deliver; null is passed to succeed as is.
      result = run();
    } catch (IllegalArgumentException | IllegalStateException e) {
      exception =
          new IOException(
              "JniAdapter illegal arg or state: "
                  + jniName
                  + " at "
                  + e.getStackTrace()[1].toString(),
              e.getCause());
    } catch (DispatcherException dee) {
      MaintenanceClient.jniErrnosMetric.record(dee.getPosixError().getNumber());
      // Only blocking operations treat EAGAIN as not done; with nonBlocking set it goes to fail
      // like any other errno.
      if (!nonBlocking && dee.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN) {
        isDone = false;
      } else {
        exception = dee;
      }
    }
    timer.record(logTag());
    MaintenanceClient.jniInflightMetric.adjust(logTag(), -1.0);
    if (exception != null) {
      callback.fail(exception);
    } else if (isDone) {
      callback.succeed(result);
    }
    // exception is only set where isDone stays true, so a failure still returns true and only the
    // EAGAIN case returns false.
    return isDone;
  }

  abstract Object run();

  @Override
  public boolean isNonBlocking() {
    return nonBlocking;
  }

  private String logTag() {
    return "jni=" + jniName;
  }
}

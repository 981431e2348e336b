package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.RPC$POSIXErrno;

import java.io.IOException;

/**
 * Runs one named JNI call and reports its result through a callback. A non-blocking call that gets
 * EAGAIN completes nothing, so the caller can schedule it again.
 */
abstract class JniOperation implements Call {

  final ClientContext context;
  protected final ByteString requestBytes;

  private final String jniName;
  private final ByteString tokenBytes;
  private final long deadline;
  private final boolean blocking;

  /**
   * @param context the client context of the operation
   * @param jniName the name of the JNI call the operation is mapped to
   * @param callRequest the serialized request parameters for the operation
   * @param userGroups serialized user groups passed along with the request
   * @param deadline call deadline
   * @param blocking whether this is a blocking call. For a non-blocking call, if the JNI returns
   * with EAGAIN, the callback is not completed and invoke returns false.
   */
  JniOperation(final ClientContext context, final String jniName,
          final ByteString callRequest, final ByteString userGroups, final long deadline,
          final boolean blocking) {
    this.context = context;
    this.tokenBytes = userGroups;
    this.requestBytes = callRequest;
    this.jniName = jniName;
    this.deadline = deadline;
    this.blocking = blocking;
  }

  /**
   * Abstract method for calling the JNI.
   */
  abstract Object call(final ByteString requestBytes, final ByteString userGroups,
          final long deadline) throws PosixException;

  @Override
  public boolean isBlocking() {
    return blocking;
  }

  @Override
  public boolean invoke(final Callback callback) {
    boolean rescheduleRequest = false;
    ClientContext.activeCalls.increment(describe(), 1.0);
    final MetricTimer timer = ClientContext.timers.start();
    Object result = null;
    IOException exception = null;
    try {
      result = call(requestBytes, tokenBytes, deadline);
    } catch (IllegalArgumentException | IllegalStateException ex) {
      // The message names the JNI call and the frame one below where the exception was thrown. The
      // cause passed on is that exception's own cause.
      exception = new IOException(
              "JniAdapter illegal arg or state: " + jniName + " at "
                      + ex.getStackTrace()[1].toString(),
              ex.getCause());
    } catch (PosixException e) {
      // Every errno is counted, including an EAGAIN that leads to a reschedule.
      ClientContext.errnoCounter.record(e.getPosixError().getNumber());
      // Only non-blocking calls are rescheduled on EAGAIN. A blocking call reports EAGAIN as a
      // failure.
      if (!blocking && e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EAGAIN) {
        rescheduleRequest = true;
      } else {
        exception = e;
      }
    }
    // The timer stops and the active count drops on every caught outcome, including a reschedule,
    // so the active count stays balanced.
    timer.stop(describe());
    ClientContext.activeCalls.increment(describe(), -1.0);
    if (exception != null) {
      callback.onFailure(exception);
    } else if (!rescheduleRequest) {
      // Don't complete a callback you intend to reschedule.
      callback.onSuccess(result);
    }
    // Returns false only when the call is to be rescheduled. In that case the callback has not
    // been completed.
    return !rescheduleRequest;
  }

  private String describe() {
    return "jni=" + jniName;
  }
}

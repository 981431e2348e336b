/*
 * Checks how JniOperation.invoke reports the outcome of its JNI call to a callback, using a
 * subclass whose call either throws a PosixException with a chosen errno or returns "ok". invoke
 * returns false, and the callback hears nothing, only when a non-blocking call hits EAGAIN. Every
 * other outcome reaches the callback, and invoke returns true.
 */
package com.peldavik.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.PosixException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.RPC$POSIXErrno;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class JniOperationTest {

  /** An operation whose JNI call fails with the given errno, or returns "ok" for null. */
  private static JniOperation operation(RPC$POSIXErrno errno, boolean blocking) {
    return new JniOperation(null, "open", ByteString.EMPTY, ByteString.EMPTY, 0, blocking) {
      @Override
      Object call(ByteString request, ByteString groups, long deadline) throws PosixException {
        if (errno != null) {
          throw new PosixException(errno, "failed");
        }
        return "ok";
      }
    };
  }

  /**
   * Successes and failures go into one list in the order they arrive, so the indices asserted
   * below show which call answered how.
   */
  private static Callback<Object, Object> recorder(List<Object> outcomes) {
    return new Callback<Object, Object>() {
      @Override
      public void onSuccess(Object result) {
        outcomes.add(result);
      }

      @Override
      public void onFailure(Object error) {
        outcomes.add(error);
      }
    };
  }

  @Test
  void eagainReschedulesOnlyNonBlockingCalls() {
    List<Object> outcomes = new ArrayList<>();
    assertFalse(operation(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, false).invoke(recorder(outcomes)));
    // The rescheduled call left the list empty, so the next outcome lands at index 0.
    assertTrue(outcomes.isEmpty());

    // A blocking call treats EAGAIN as an ordinary failure: the exception goes to onFailure at
    // index 0.
    assertTrue(operation(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, true).invoke(recorder(outcomes)));
    assertTrue(outcomes.get(0) instanceof PosixException);

    // Any other errno fails at once, even for a non-blocking call.
    assertTrue(operation(RPC$POSIXErrno.POSIX_ERROR_ENOENT, false).invoke(recorder(outcomes)));
    assertTrue(outcomes.get(1) instanceof PosixException);

    // A null errno makes the call return "ok", which arrives through onSuccess at index 2.
    assertTrue(operation(null, false).invoke(recorder(outcomes)));
    assertEquals("ok", outcomes.get(2));
  }
}

package com.peldavik.rpc.admission;

import java.util.Collections;
import java.util.List;

/**
 * Decides whether the RPC server reads more requests of a target. The server asks tryAdmit before
 * it takes a request of a target, reports it with admit and its end with release. A control that
 * throttles nothing keeps the defaults.
 */
public interface AdmissionControl {

  /** The limit of a throttle category (RPC target) at the priority; null for none. */
  AdmissionLimit admit(String throttleCategory, int priority);

  /** Whether requests are throttled at all. */
  boolean requiresThrottling();

  /**
   * True if a request of the target may be taken now. Otherwise the caller stops reading
   * requests of the target until the listener is told.
   */
  default boolean tryAdmit(Target target, UnblockListener listener) {
    return true;
  }

  /** A request of the target was taken. */
  default void admit(Target target, long requestId) {
  }

  /** A request of the target was answered. */
  default void release(Target target, long requestId) {
  }

  /** State for status pages. */
  default List<String> getAdmissionControlInfo() {
    return Collections.emptyList();
  }
}

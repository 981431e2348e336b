package com.peldavik.rpc.admission;

/**
 * Gives the limits of a target.
 */
public interface AdmissionPolicy {

  /** The limits of requests to the target at the priority; null for no limits. */
  AdmissionLimits resolveLimits(String targetId, int priority);

  /** Whether the limits are applied at all. */
  default boolean isEnabled() {
    return true;
  }
}

package com.peldavik.rpc.admission;

/**
 * Limits for the requests of one target.
 */
public interface AdmissionLimits {

  /** Requests that may be pending (admitted, not answered) at once. */
  int getMaxPendingRequests();

  /** Bytes the pending requests may hold. */
  long getMaxBufferUsage();
}

package com.peldavik.rpc.admission;

/**
 * A limit on pending requests only.
 */
public class PendingRequestLimit extends AdmissionLimit {
  public PendingRequestLimit(int maxPendingRequests) {
    super(maxPendingRequests);
  }
}

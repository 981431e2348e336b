/*
 * Holds a pending-request limit and a buffer limit in bytes, both fixed at construction; unlike
 * AdmissionLimit, the buffer limit is whatever the caller passes.
 */
package com.peldavik.rpc.admission;

/**
 * Admission limits with fixed values.
 */
public class FixedAdmissionLimits implements AdmissionLimits {
  private final int maxPendingRequests;
  private final long maxBufferUsage;

  public FixedAdmissionLimits(int maxPendingRequests, long maxBufferUsage) {
    this.maxPendingRequests = maxPendingRequests;
    this.maxBufferUsage = maxBufferUsage;
  }

  @Override
  public int getMaxPendingRequests() {
    return maxPendingRequests;
  }

  @Override
  public long getMaxBufferUsage() {
    return maxBufferUsage;
  }
}

package com.peldavik.rpc.admission;

/**
 * A limit on the pending requests of a throttle category. With a policy, the policy's limits of a
 * target take the place of this one.
 */
public class AdmissionLimit implements AdmissionLimits {
  private final int maxPendingRequests;
  private final AdmissionPolicy policy;

  public AdmissionLimit(int maxPendingRequests) {
    this(maxPendingRequests, null);
  }

  public AdmissionLimit(int maxPendingRequests, AdmissionPolicy policy) {
    this.maxPendingRequests = maxPendingRequests;
    this.policy = policy;
  }

  @Override
  public int getMaxPendingRequests() {
    return maxPendingRequests;
  }

  @Override
  public long getMaxBufferUsage() {
    return Long.MAX_VALUE;
  }

  /** The limit for the target: the policy's if it has one, else this one. */
  AdmissionLimits forTarget(String targetId, int priority) {
    AdmissionLimits limits = policy == null ? null : policy.resolveLimits(targetId, priority);
    return limits != null ? limits : this;
  }
}

/*
 * Limits each target's pending requests to what the policy resolves for its RPC target and
 * priority, counted by TargetAdmission. With no policy, every target is admitted and
 * requiresThrottling reports false.
 */
package com.peldavik.rpc.admission;

/**
 * Admission by the limits an AdmissionPolicy gives each target; without a policy nothing is
 * limited.
 */
public class AdmissionFilter extends TargetAdmission {
  private final AdmissionPolicy policy;

  public AdmissionFilter(AdmissionPolicy policy) {
    this.policy = policy;
  }

  @Override
  protected AdmissionLimits limitsOf(Target target) {
    return policy == null ? null : policy.resolveLimits(target.getRpcTarget(), target.getPriority());
  }

  @Override
  public AdmissionLimit admit(String throttleCategory, int priority) {
    // Builds a non-FIFO Target only to reach limitsOf. Only the pending count is carried into the
    // AdmissionLimit, so the policy's buffer limit is dropped.
    AdmissionLimits limits = limitsOf(new Target(throttleCategory, priority, false));
    return limits == null ? null : new AdmissionLimit(limits.getMaxPendingRequests());
  }

  @Override
  public boolean requiresThrottling() {
    return policy != null;
  }
}

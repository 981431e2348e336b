/*
 * Sets per-client pending-request limits for metadata device and volume throttle categories,
 * choosing the limit by request priority; every other category gets null.
 */
package com.peldavik.metadata;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.AdmissionLimit;

/** Implements admission control for Metadata service. */
class AdmissionPolicy implements AdmissionControl {
  private static final IntegerConstant maxNormalHighPending =
      new IntegerConstant("rpc.admission.maxClientPendingRequestsNormalHigh", 10000);
  private static final IntegerConstant maxLowPending =
      new IntegerConstant("rpc.admission.maxClientPendingRequestsLow", 100);

  @Override
  public AdmissionLimit admit(String throttleCategory, int priority) {
    if (!throttleCategory.startsWith("metadata_device:")
        && !throttleCategory.startsWith("volume:")) {
      return null;
    }
    if (priority >= 0) {
      return new AdmissionLimit(maxNormalHighPending.get());
    } else {
      return new AdmissionLimit(maxLowPending.get());
    }
  }

  @Override
  public boolean requiresThrottling() {
    return false;
  }
}

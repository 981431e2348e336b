package com.peldavik.registry;

import com.peldavik.common.license.FeatureConstants;
import com.peldavik.instrumentation.Version;

/**
 * Applies a policy for a given feature based on the version of the component requesting a constant
 * and the version where a feature was added, changed, or removed.
 */
interface FeaturePolicy {
  /**
   * @return true if the feature should be enabled, false if the feature should be disabled.
   * Returns null if the policy did not decide. Should be used for version dependent policies if
   * the version is outside the range affected by that policy.
   */
  Boolean evaluate(FeatureConstants.FeatureIdentifier feature, Version serviceVersion);
}

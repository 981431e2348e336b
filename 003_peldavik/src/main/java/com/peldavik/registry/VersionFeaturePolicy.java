/*
 * Feature policy that disables a feature for services older than the version given at
 * construction. Otherwise it returns null, leaving the decision to the next policy in the list.
 */
package com.peldavik.registry;

import com.peldavik.common.license.FeatureConstants;
import com.peldavik.instrumentation.Version;

public class VersionFeaturePolicy implements FeaturePolicy {
  private final Version removedInVersion;

  public VersionFeaturePolicy(String removedInVersion) {
    this.removedInVersion = Version.parse(removedInVersion);
  }

  @Override
  public Boolean evaluate(final FeatureConstants.FeatureIdentifier feature,
      final Version serviceVersion) {
    if (serviceVersion.isOlderThan(removedInVersion)) {
      return Boolean.FALSE;
    }
    return null;
  }
}

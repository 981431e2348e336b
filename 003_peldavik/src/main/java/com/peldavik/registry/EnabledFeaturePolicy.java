/*
 * Feature policy that always decides, answering true for every feature and every service version.
 */
package com.peldavik.registry;

import com.peldavik.common.license.FeatureConstants;
import com.peldavik.instrumentation.Version;

public class EnabledFeaturePolicy implements FeaturePolicy {
  @Override
  public Boolean evaluate(final FeatureConstants.FeatureIdentifier feature,
      final Version serviceVersion) {
    return Boolean.TRUE;
  }
}

/*
 * Supplies the raw labels that LabelStream converts and streams.
 */
package com.peldavik.registry.streaming;

import java.util.Collection;

public interface LabelSource {
  @SuppressWarnings("rawtypes")
  Collection getLabels();
}

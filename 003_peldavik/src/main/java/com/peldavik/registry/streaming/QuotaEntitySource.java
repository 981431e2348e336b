/*
 * Supplies the entity and resource collections that QuotaEnforcementStream combines into one
 * response.
 */
package com.peldavik.registry.streaming;

import java.util.Collection;

public interface QuotaEntitySource {
  @SuppressWarnings("rawtypes")
  public Collection getOutOfQuotaEntities();

  @SuppressWarnings("rawtypes")
  public Collection getOutOfQuotaResources();
}

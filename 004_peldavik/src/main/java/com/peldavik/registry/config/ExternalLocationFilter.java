/*
 * Guava predicate that keeps only external storage locations whose deleted flag is clear, so
 * listing hides the records that delete leaves behind; any other input type fails the cast.
 */
package com.peldavik.registry.config;

import com.google.common.base.Predicate;
import com.peldavik.proto.GLOBALCONFIGURATION$ExternalStorageLocation;

/**
 * Filter for listing external locations.
 */
@SuppressWarnings("rawtypes")
class ExternalLocationFilter implements Predicate {

  final ExternalLocationResource resource;

  ExternalLocationFilter(ExternalLocationResource resource) {
    this.resource = resource;
  }

  public boolean isNotDeleted(GLOBALCONFIGURATION$ExternalStorageLocation location) {
    return !location.getDeleted();
  }

  @Override
  public boolean apply(Object input) {
    return isNotDeleted((GLOBALCONFIGURATION$ExternalStorageLocation) input);
  }

}

package com.peldavik.d.model;

import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;

import java.util.List;

/**
 * Source of the failure domains of a service (machine, rack, room ... it sits in); a service can
 * be in several, hence the list. registry.FailureDomains implements it from the failure domain
 * configuration.
 */
public interface TagValueSource {
  /**
   * Returns the failure domains of the service with this uuid.
   */
  List<DIRREGISTRY$FailureDomainInfo> getValues(String serviceUuid);
}

/*
 * Sorts service descriptions for stable output.
 */
package com.peldavik.api.supportdump;

import com.peldavik.proto.DIRREGISTRY$ServiceDescription;

import java.util.Comparator;

/**
 * Orders services by type, then host name, then uuid.
 */
class ServiceDescriptionComparator implements Comparator<DIRREGISTRY$ServiceDescription> {
  @Override
  public int compare(DIRREGISTRY$ServiceDescription a, DIRREGISTRY$ServiceDescription b) {
    // Types are compared by their protobuf enum number, not their name; ties fall to host name and
    // then uuid, both compared as strings.
    int result = Integer.compare(a.getServiceType().getNumber(), b.getServiceType().getNumber());
    if (result == 0) {
      result = a.getHostname().compareTo(b.getHostname());
    }
    return result != 0 ? result : a.getServiceUuid().compareTo(b.getServiceUuid());
  }
}

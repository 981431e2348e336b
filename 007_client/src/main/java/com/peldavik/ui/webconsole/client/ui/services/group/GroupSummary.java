/*
 * Holds the total and unavailable service counts of one group, worked out once from a list of
 * services.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.List;

/**
 * Counts of the services of one group.
 */
public class GroupSummary {
  private final int totalCount;
  private final int unavailableCount;

  public GroupSummary(int totalCount, int unavailableCount) {
    this.totalCount = totalCount;
    this.unavailableCount = unavailableCount;
  }

  /**
   * Counts every service that is not available: four services with one down give total 4 and
   * unavailable 1, and an empty list gives 0 and 0.
   */
  public static GroupSummary of(List<ServiceDescriptor> services) {
    int unavailable = 0;
    for (ServiceDescriptor service : services) {
      if (!service.isAvailable()) {
        unavailable++;
      }
    }
    return new GroupSummary(services.size(), unavailable);
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getUnavailableCount() {
    return unavailableCount;
  }
}

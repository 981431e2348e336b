package com.peldavik.ui.webconsole.client.ui.volumes;

import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

/**
 * The highest quota usage factor of a volume and the resource type it belongs to.
 */
public class MaxQuotaUsage {
  private final double maxQuotaUsage;
  private final QuotaResource.Type resourceType;

  public MaxQuotaUsage(double maxQuotaUsage, QuotaResource.Type resourceType) {
    this.maxQuotaUsage = maxQuotaUsage;
    this.resourceType = resourceType;
  }

  public double getMaxQuotaUsage() {
    return maxQuotaUsage;
  }

  public QuotaResource.Type getResourceType() {
    return resourceType;
  }
}

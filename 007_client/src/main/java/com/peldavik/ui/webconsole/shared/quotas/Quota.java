package com.peldavik.ui.webconsole.shared.quotas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The quota of one consumer (volume, tenant, user, ...): its limits and current usage per
 * resource type.
 */
public class Quota implements Serializable {
  private static final long serialVersionUID = 1L;

  private String id;
  private String consumerType;
  private String consumerId;
  private String tenantId;
  private List<QuotaResource> limits = new ArrayList<>();
  private List<QuotaResource> currentUsage = new ArrayList<>();

  @Deprecated
  Quota() {
  }

  /** The consumer is the API's consuming entity: its type (VOLUME, TENANT, ...) and identifier. */
  public Quota(String id, String consumerType, String consumerId, String tenantId,
      List<QuotaResource> limits, List<QuotaResource> currentUsage) {
    this.id = id;
    this.consumerType = consumerType;
    this.consumerId = consumerId;
    this.tenantId = tenantId;
    this.limits = limits;
    this.currentUsage = currentUsage;
  }

  public String getId() {
    return id;
  }

  public String getConsumerType() {
    return consumerType;
  }

  public String getConsumerId() {
    return consumerId;
  }

  public String getTenantId() {
    return tenantId;
  }

  public List<QuotaResource> getLimits() {
    return limits;
  }

  public List<QuotaResource> getCurrentUsage() {
    return currentUsage;
  }

  /** The limit set for the type, or null when there is none. */
  public QuotaResource getQuota(QuotaResource.Type type) {
    return find(limits, type);
  }

  /** The current usage of the type, or null when unknown. */
  public Double getCurrentUsageValue(QuotaResource.Type type) {
    QuotaResource usage = find(currentUsage, type);
    return usage == null ? null : usage.getValue();
  }

  private static QuotaResource find(List<QuotaResource> resources, QuotaResource.Type type) {
    for (QuotaResource resource : resources) {
      if (resource.getType() == type) {
        return resource;
      }
    }
    return null;
  }
}

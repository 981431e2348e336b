/*
 * Read-only source of everything HealthManagerPage shows. Only the primary health status can fail;
 * it throws an ErrorResponseException, which the page turns into an unavailable message or an
 * error.
 */
package com.peldavik.statuspage;

import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.health.monitoring.HealthMetric;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;

import java.util.List;
import java.util.Map;

/**
 * View of the health manager.
 */
public interface HealthManagerView {
  
  public Map<String, String> getPolicyStates();
  public Map<String, HealthMetric> getMetrics();
  public ImmutableList<List<String>> getDecisionLog();
  public String getConfigDump();
  public HEALTHMANAGER$HealthManagerStatus getHealthStatusOnPrimary() throws ErrorResponseException;
  public Map<String, String> getDeviceGroups();
}

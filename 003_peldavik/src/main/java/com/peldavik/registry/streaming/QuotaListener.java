/*
 * Callback; QuotaEnforcementStream answers it by republishing the whole out-of-quota set.
 */
package com.peldavik.registry.streaming;

public interface QuotaListener {
  public void refreshQuotas();
}

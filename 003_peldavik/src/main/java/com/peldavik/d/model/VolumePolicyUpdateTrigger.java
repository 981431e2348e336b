/*
 * Marks cached volume policies dirty in response to policy view, refresh, tenant and volume
 * events, reading volumes from SystemStateProvider's current state. View changes, refreshes and
 * tenant changes mark every volume and ignore the arguments they receive. A volume event marks
 * only the named volume, and only for the VOLUME_LIFECYCLE type. Exceptions never reach the
 * notifier: they are caught, and all except ErrorResponseExceptions that
 * ReadTransaction.isExpected accepts are logged as warnings.
 */
package com.peldavik.d.model;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.common.policy.PolicyViewListener;
import com.peldavik.common.policy.PolicyViewSource;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.registry.database.dao.TenantListener;
import com.peldavik.registry.streaming.LabelListener;
import com.peldavik.registry.streaming.VolumeListener;
import com.peldavik.registry.streaming.VolumeType;

import java.util.Collection;

/**
 * Triggers an update of the cached volume policies on policy view, tenant, label and volume
 * lifecycle updates.
 */
public class VolumePolicyUpdateTrigger
        implements PolicyViewListener, TenantListener, LabelListener, VolumeListener {

  @Override
  public void onViewChanged(
      long committedIndex, Collection updatedDevices, PolicyViewSource src) {
    updateAllVolumePolicies();
  }

  @Override
  public void onRefresh() {
    updateAllVolumePolicies();
  }

  @Override
  public void onTenantChanged(String tenantUuid) {
    updateAllVolumePolicies();
  }

  @Override
  public void onVolumeUpdated(VolumeType type, String volumeId) {
    // Only lifecycle events lead to a refresh; updates on any other stream return here.
    if (type != VolumeType.VOLUME_LIFECYCLE) {
      return;
    }
    updateVolumePolicy(volumeId);
  }

  private void updateAllVolumePolicies() {
    try {
      for (Volume v : SystemStateProvider.getState().getVolumes()) {
        v.markPoliciesDirty();
      }
    } catch (Exception e) {
      // Expected read-transaction errors pass silently, and anything else is logged. Either way
      // the loop ends at the failing volume, so later volumes are not marked in this call.
      if (!(e instanceof ErrorResponseException) || !ReadTransaction.isExpected((ErrorResponseException) e)) {
        Logging.logMessage(
            Logging.LEVEL_WARN,
            this,
            "Could not trigger update for cached volume policies, they might be outdated: %s",
            e);
      }
    }
  }

  private void updateVolumePolicy(String volumeId) {
    try {
      Volume v = SystemStateProvider.getState().getVolume(volumeId);
      // A volume id not found in the current state is skipped without logging.
      if (v != null) {
        v.markPoliciesDirty();
      }
    } catch (Exception e) {
      if (!(e instanceof ErrorResponseException) || !ReadTransaction.isExpected((ErrorResponseException) e)) {
        Logging.logMessage(
            Logging.LEVEL_WARN,
            this,
            "Could not trigger update for cached volume policies of %s, it might be outdated: %s",
            volumeId,
            e);
      }
    }
  }
}

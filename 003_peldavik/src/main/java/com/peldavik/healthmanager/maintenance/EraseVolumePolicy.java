/*
 * Selects volumes whose erasure request is due and not refused by the presubmit check, and
 * schedules one ERASE_VOLUMES task restricted to them. The number selected is kept for
 * reportStatus. eraseVolume performs the removal of a single volume: it deletes the volume through
 * the client cache and then removes it inside the given database transaction.
 */
package com.peldavik.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.healthmanager.VolumeClientCache;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;

import java.util.ArrayList;
import java.util.Collection;

public class EraseVolumePolicy extends HealthPolicyTask {

  private static final String POLICY_NAME = "EraseVolume";

  private final PresubmitCheck task;
  /**
   * Field initializers run before the constructor body, so priority is already set when the
   * PresubmitCheck is built.
   */
  private final int priority = ScheduledTask.ERASURE_PRIORITY.get();
  private int volumesWithErasureDue = 0;

  public EraseVolumePolicy() {
    this.task = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME, priority);
  }
  @Override
  public String getName() {
    return POLICY_NAME;
  }

  @Override
  public void reportStatus(Collection<ScheduledTask> applied, Collection<HealthDecision> pending,
      HEALTHMANAGER$HealthManagerStatus$Builder status) {
    status.setVolumesWithErasureDue(volumesWithErasureDue);
  }

  @Override
  public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
      GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig policies) {
    // Set before the loop so the presubmit checks below use this run's time.
    task.setNow(now);
    final Collection<Volume> erasedVolumes = new ArrayList<>();
    for (Volume volume : state.getVolumes()) {
      if (!volume.hasErasureRequest()) {
        continue;
      }
      // A request stamped after now is not yet due; a timestamp equal to now is due.
      if (volume.getErasureRequestTimestampMs() > now) {
        continue;
      }

      final String skipReason = volume.getPresubmitMessage(task);
      if (!Strings.isNullOrEmpty(skipReason)) {
        log(skipReason);
        continue;
      }
      erasedVolumes.add(volume);
    }

    // Set on every run, so reportStatus shows 0 when nothing is due.
    volumesWithErasureDue = erasedVolumes.size();
    if (erasedVolumes.isEmpty()) {
      log("--> Skipped: No requested erasure due for any volume.");
      return null;
    }

    return buildDecision(erasedVolumes);
  }

  /**
   * Adds each volume's UUID to the task in iteration order. The reason counts the volumes, e.g.
   * "Deleting 3 volumes, previously marked for erasure". The decision carries only the scheduled
   * task, with no per-volume entries.
   */
  private HealthDecision buildDecision(Collection<Volume> volumes) {
    final MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUMES)
        .setTaskPriority(priority);

    for (Volume volume : volumes) {
      builder.addRestrictToVolumes(volume.getUuid());
    }

    final String reason =
        String.format("Deleting %d volumes, previously marked for erasure", volumes.size());
    final HealthDecision decision = new HealthDecision(POLICY_NAME,
        new ScheduledTask(builder.build(), reason));

    log("--> Decision: " + decision);
    return decision;
  }

  /**
   * An UNKNOWN_RPC_TARGET error is not treated as a failure, so the volume is still removed from
   * the transaction. Any other PBRPCException is logged and returns early, leaving the database
   * entry in place.
   */
  public void eraseVolume(MutableVolume volume, DatabaseTransaction t, VolumeClientCache volumeClientCache) {
    try {
      volumeClientCache.deleteVolume(volume.getUuid());
    } catch (PBRPCException ex) {
      if (ex.getErrorType() != RPC$ErrorType.UNKNOWN_RPC_TARGET) {
        log("--> Error during volume database deletion: " + ex);
        return;
      }
    }
    // The removal is recorded under the health manager's name.
    t.removeVolume(HealthManager.healthManagerName, volume);
  }
}

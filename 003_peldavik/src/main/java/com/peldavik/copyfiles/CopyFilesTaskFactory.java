/*
 * Builds the executor for a copy-files maintenance task, holding the services that every task it
 * creates shares. create takes the single job from the task's copy settings, checks that both ends
 * are Peldavik locations, and builds a CopyFilesJob with a FileLayoutChecker made for that task
 * and job.
 */
package com.peldavik.copyfiles;

import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.asyncreplication.ReplicaState;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.layout.LayoutChecker;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.rpc.ChannelFactory;

/**
 * Builds copy tasks from maintenance tasks. Only Peldavik-to-Peldavik jobs are supported.
 */
public class CopyFilesTaskFactory {
  private final VolumeManager volumeService;
  private final LayoutChecker policyResolver;
  private final DeviceRegistry deviceRegistry;
  private final ChannelFactory channelFactory;
  private final ReplicaState dispatcherConfig;
  private final TaskExecutor processingPool;

  public CopyFilesTaskFactory(VolumeManager volumeService, LayoutChecker policyResolver,
      DeviceRegistry deviceRegistry, ChannelFactory channelFactory, ReplicaState dispatcherConfig,
      TaskExecutor processingPool) {
    this.volumeService = volumeService;
    this.policyResolver = policyResolver;
    this.deviceRegistry = deviceRegistry;
    this.channelFactory = channelFactory;
    this.dispatcherConfig = dispatcherConfig;
    this.processingPool = processingPool;
  }

  /**
   * Source and destination must both be Peldavik locations, or an IllegalArgumentException is
   * thrown. A new FileLayoutChecker is built for every task.
   */
  public TaskExecutor2 create(BlobBackedTask task, CopyJobFactory context, MetadataRequestFactory metadataLookup) {
    MAINTENANCEDATAMODEL$CopyFilesSettings$Job job = getJob(task);
    // Both the source and the destination must carry a Peldavik location; any other combination
    // reaches the exception below.
    if (job.getSource().hasPeldavik() && job.getDestination().hasPeldavik()) {
      return new CopyFilesJob(task, context, new FileLayoutChecker(volumeService, policyResolver, task, job),
          deviceRegistry, channelFactory, dispatcherConfig, metadataLookup, processingPool, job);
    }
    throw new IllegalArgumentException("Illegal source and destination for CopyFilesTask");
  }

  /**
   * Expects exactly one job in the task's copy settings.
   */
  private static MAINTENANCEDATAMODEL$CopyFilesSettings$Job getJob(MaintenanceTask task) {
    MAINTENANCEDATAMODEL$CopyFilesSettings copyFilesSettings = task.getTaskDescriptor().getCopyFilesSettings();
    // The assertion runs only when assertions are enabled; without it, extra jobs are ignored and
    // only the first is used, while an empty job list makes getJob(0) throw.
    assert copyFilesSettings.getJobCount() == 1 : "Expected a single job, but got: " + copyFilesSettings;
    return copyFilesSettings.getJob(0);
  }
}

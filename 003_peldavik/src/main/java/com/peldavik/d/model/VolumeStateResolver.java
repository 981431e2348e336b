/*
 * Answers three questions about a volume message or builder: whether its lifecycle is active,
 * whether it is a tenant default, and its VolumeSnapshotPolicy.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicy;

public interface VolumeStateResolver {

  boolean isLifecycleActive(DIRDATAMODEL$FilesystemVolumeOrBuilder volume);

  public boolean isTenantDefault(DIRDATAMODEL$FilesystemVolumeOrBuilder volume);

  public VolumeSnapshotPolicy getVolumeUsage(DIRDATAMODEL$FilesystemVolumeOrBuilder volume);
}

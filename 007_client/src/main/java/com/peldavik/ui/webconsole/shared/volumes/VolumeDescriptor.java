/*
 * Holds one volume for listing and is serializable. The public constructor sets every field once,
 * and only getters read them afterwards. The package-private no-arg constructor leaves the
 * defaults: nulls, zero, false, and an empty bucket list.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A volume as the volumes screen lists it.
 */
public class VolumeDescriptor implements Serializable {
  private static final long serialVersionUID = 1L;

  private String volumeUuid;
  private String name;
  private String tenantId;
  private long creationTimestampMs;
  private boolean erasureRequested;
  /**
   * The empty list lasts only with the no-arg constructor. The public constructor replaces it with
   * whatever the caller passes, including null.
   */
  private List<String> bucketNames = new ArrayList<>();
  private int replicaCount;

  @Deprecated
  VolumeDescriptor() {
  }

  public VolumeDescriptor(String volumeUuid, String name, String tenantId,
      long creationTimestampMs, boolean erasureRequested, List<String> bucketNames,
      int replicaCount) {
    this.volumeUuid = volumeUuid;
    this.name = name;
    this.tenantId = tenantId;
    this.creationTimestampMs = creationTimestampMs;
    this.erasureRequested = erasureRequested;
    // Stores the caller's list reference, so later changes to that list show through
    // getBucketNames().
    this.bucketNames = bucketNames;
    this.replicaCount = replicaCount;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getName() {
    return name;
  }

  public String getTenantId() {
    return tenantId;
  }

  public long getCreationTimestampMs() {
    return creationTimestampMs;
  }

  public boolean isErasureRequested() {
    return erasureRequested;
  }

  public List<String> getBucketNames() {
    return bucketNames;
  }

  public int getReplicaCount() {
    return replicaCount;
  }
}

package com.peldavik.registry.database.dao;

import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;

/**
 * Works out the effective configuration of a volume.
 */
public interface VolumeSnapshotPolicyFactory {
    VolumeSnapshotPolicy getPolicy(DIRDATAMODEL$FilesystemVolume volume);

    /** The configuration a volume to be created would get. */
    VolumeSnapshotPolicy getPolicy(String tenantId, String volumeUuid, String volumeName);
}

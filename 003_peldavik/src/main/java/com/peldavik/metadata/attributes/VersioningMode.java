package com.peldavik.metadata.attributes;

/**
 * How a volume keeps older versions of its metadata for snapshots: inline row versions in the
 * directory tree keys (2.x volumes), or database checkpoints.
 */
public enum VersioningMode {
    LEGACY,
    CHECKPOINT_BASED
}

package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;

/**
 * The system extended attributes of files and directories, named after their constants (read and
 * written with the system xattr prefix, e.g. "system.retention_timestamp").
 */
public enum SystemAttribute {
    file_id,
    versions,
    used_space,
    num_files,
    num_dirs,
    num_specialfiles,
    info,
    target_replication_factor,
    physical_layout,
    current_snapshot_version,
    quotas,
    retention_policy,
    retention_timestamp,
    minority_repaired,
    enforce_placement,
    whoami;

    private final ByteString name = ByteString.copyFromUtf8(name());

    /** The attribute's name without the system prefix. */
    public ByteString getName() {
        return name;
    }

    /** The attribute of the name (without prefix); IllegalArgumentException for an unknown one. */
    public static SystemAttribute valueOf(ByteString name) {
        return valueOf(name.toStringUtf8());
    }
}

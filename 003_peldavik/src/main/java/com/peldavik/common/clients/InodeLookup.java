package com.peldavik.common.clients;

import com.google.protobuf.ByteString;

/**
 * Resolves the inode ID for a path.
 */
public interface InodeLookup {
    /**
     * Returns the file inode ID of the last path component.
     * All other path components must be parent directories of the last path component.
     *
     * @param relativePath Contains the path string relative to the volume root.
     * @return Inode ID of the last path component.
     */
    public long resolveInode(ByteString relativePath);
}

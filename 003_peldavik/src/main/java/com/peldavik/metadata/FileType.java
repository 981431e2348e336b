package com.peldavik.metadata;

/**
 * Type of a file system node, as encoded in the type bits of its POSIX mode.
 */
public enum FileType {
    FILE,
    DIRECTORY,
    SYMLINK,
    BLOCK_DEVICE,
    CHARACTER_DEVICE,
    FIFO_FILE,
    SOCKET_FILE
}

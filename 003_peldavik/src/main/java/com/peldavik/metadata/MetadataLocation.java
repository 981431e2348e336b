package com.peldavik.metadata;

/**
 * Database index a file's metadata is stored in: inline in its directory tree entry, or in the
 * file id index (hard-linked files and old versions).
 */
public enum MetadataLocation {
    UNKNOWN,
    DIRECTORY_TREE_INDEX,
    FILE_ID_INDEX
}

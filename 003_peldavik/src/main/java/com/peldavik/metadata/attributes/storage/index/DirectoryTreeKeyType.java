package com.peldavik.metadata.attributes.storage.index;

/**
 * Key layout of a directory tree index: plain parent/name keys, or keys carrying the inline row
 * version of the 2.x volumes.
 */
public enum DirectoryTreeKeyType {
    NO_INLINE_VERSION,
    WITH_INLINE_VERSION_2X
}

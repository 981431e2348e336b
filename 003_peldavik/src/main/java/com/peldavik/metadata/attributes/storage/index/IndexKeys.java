package com.peldavik.metadata.attributes.storage.index;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;

/**
 * Keys of the directory tree index: the 8-byte parent id followed by the entry name, on
 * versioned (2.x) indexes optionally followed by '/' and a 4-byte row version. The encoding
 * itself lives in {@link DirectoryTreeIndexKeys}.
 */
public final class IndexKeys {

    private IndexKeys() {
    }

    public static byte[] directoryTreeKey(long parentId, ByteString name) {
        return DirectoryTreeIndexKeys.makeKey(parentId, name);
    }
    public static byte[] versionedDirectoryTreeKey(long parentId, ByteString name, long version) {
        return DirectoryTreeIndexKeys.makeVersionedKey(parentId, name, version);
    }
    /**
     * Common prefix of all row versions of a name. Longer names sharing it are not excluded; the
     * caller compares the name without version.
     */
    public static byte[] versionedKeyPrefix(long parentId, ByteString name) {
        return DirectoryTreeIndexKeys.makeBaseKey(parentId, name);
    }

    public static long getParentId(byte[] key) {
        return DirectoryTreeIndexKeys.parseParentId(key);
    }
    /** The name part of a plain key. */
    public static ByteString getFileName(byte[] key) {
        return DirectoryTreeIndexKeys.parseName(key);
    }
    /** The name part of a versioned key, without the version suffix. */
    public static ByteString getInlineVersionFileName(byte[] key) {
        return DirectoryTreeIndexKeys.parseNameWithoutVersion(key);
    }

    /** The row version of a versioned key; 1 for keys without a version suffix. */
    public static long getRowVersion(byte[] key) {
        return DirectoryTreeIndexKeys.parseVersion(key);
    }
    public static void checkKey(byte[] key) throws ErrorResponseException {
        DirectoryTreeIndexKeys.validateKey(key);
    }

    /** Checks that the key belongs to the given file node, i.e. starts with its id. */
    public static void checkDataBlockKey(long fileNodeId, byte[] key) {
        Preconditions.checkArgument(key != null && key.length >= Long.BYTES
                && getParentId(key) == fileNodeId, "key does not belong to file node %s", fileNodeId);
    }

    public static String toDebugString(byte[] key) {
        return key == null ? "null" : DirectoryTreeIndexKeys.describeKey(key);
    }
}

package com.peldavik.metadata.attributes.storage.index;

import com.google.common.primitives.Longs;

/**
 * Keys of the file id indexes (file id, dynamic metadata, error details): the file id as 8
 * big-endian bytes, so keys sort by id.
 */
public final class FileIdKeys {

    private FileIdKeys() {
    }

    public static byte[] toKey(long fileId) {
        return Longs.toByteArray(fileId);
    }

    public static long toFileId(byte[] key) {
        return Longs.fromBytes(key[0], key[1], key[2], key[3], key[4], key[5], key[6], key[7]);
    }
}

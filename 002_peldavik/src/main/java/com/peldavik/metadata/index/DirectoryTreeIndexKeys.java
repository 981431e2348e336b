/*
 * Builds and parses directory-tree index keys. Every key starts with an 8-byte big-endian parent
 * id followed by the raw name bytes. A versioned key adds '/' and a 4-byte int, except for version
 * 1, which has no suffix. A legacy key adds VERSION_SEPARATOR and the version in decimal. Parsing
 * finds the first '/' after the id, tries the rest as decimal digits, then as a 4-byte int, and
 * defaults to version 1.
 */
package com.peldavik.metadata.index;

import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import static com.peldavik.proto.RPC$ErrorType.IO_ERROR;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.accounting.IndexKeyConstants;
import com.peldavik.util.BinaryCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DirectoryTreeIndexKeys {

    /** <parentId(8bytes)><name(variable length)> -> DirectoryTreeIndexEntry */
    public static byte[] makeKey(long parentInodeVersion, ByteString name) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[8 + name.size()]);

        // ByteBuffer writes big-endian, so parent id 1 becomes 00 00 00 00 00 00 00 01.
        buffer.putLong(parentInodeVersion);
        buffer.put(name.asReadOnlyByteBuffer());

        return buffer.array();
    }

    public static long parseParentId(byte[] key) {
        return BinaryCodec.readLong(key, 0);
    }

    public static ByteString parseName(byte[] key) {
        return ByteString.copyFrom(key, 8, key.length - 8);
    }

    public static String describeKey(byte[] key) {
        return parseParentId(key) + "/" + parseName(key).toStringUtf8();
    }

    private static final byte separator = (byte) '/';
    /**
     * 1 + 4 = 5 bytes are appended after the name.
     */
    private static final int extraBytesForVersion = 1//separator
            + Integer.BYTES;

    /** <parentInode(8bytes)><name(variable length)/(1 byte)><version(4bytes)> -> DirTreeIndex */
    public static byte[] makeVersionedKey(long parentId, ByteString name, long version) {
        // Version 1 has no suffix, so its key is the plain parent+name key.
        if (version == 1) {
            return DirectoryTreeIndexKeys.makeBaseKey(parentId, name);
        }

        final ByteBuffer buffer = ByteBuffer.wrap(new byte[8 + name.size() + extraBytesForVersion]);

        buffer.putLong(parentId);
        buffer.put(name.asReadOnlyByteBuffer());
        buffer.put(separator);
        // Only the low 32 bits of version are kept.
        buffer.putInt((int) version);

        return buffer.array();
    }

    /** <parentInode(8bytes)><name(variable length)> -> DirTreeIndex */
    public static byte[] makeBaseKey(long parentId, ByteString name) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[8 + name.size()]);

        buffer.putLong(parentId);
        buffer.put(name.asReadOnlyByteBuffer());

        return buffer.array();
    }

    public static byte[] makeLegacyKey(long parentId, ByteString name, long version) {

        return makeBaseKey(parentId, name.concat(IndexKeyConstants.VERSION_SEPARATOR)
                .concat(ByteString.copyFromUtf8(Long.toString(version))));
    }

    public static long parseVersion(byte[] key) {
        // indexOfSeparator returns the position just after the first '/' found from offset 8, so
        // the version bytes start at pos.
        int pos = indexOfSeparator(key, separator);
        if (pos >= 0) {
            long result = parseVersionDigits(key, pos);
            if (result >= 0) {
                // Digits parsed successfully. A parsed 0 is reported as version 1; for example, a
                // suffix of "12" gives 12.
                return result > 0 ? result : 1;
            }
        }
        if (pos >= 0) {
            int len = key.length - pos;
            assert len == Integer.BYTES :
                    "Unexpected version length of " + len + ": " + Arrays.toString(key);
            // Otherwise the rest is read as a big-endian int. A suffix of 00 00 00 02 fails the
            // digit parse, because 0x00 is below '0', and yields 2.
            return ByteBuffer.wrap(key, pos, len).getInt();
        }

        // A key with no '/' after the parent id has version 1.
        return 1L;
    }

    /**
     * Interpret rest of key as numeric ascii bytes and build long.
     * @return -1L if we cannot parse version successfully
     */
    static long parseVersionDigits(byte[] key, int pos) {
        long result = 0;
        int len = key.length;
        // An empty rest, such as a key ending in '/', is not a valid number.
        if (len - pos < 1) {
            return -1L;
        }
        for (int i = pos; i < len; i++) {
            int digit = (int) key[i] - '0';
            if (digit < 0 || digit > 9) {
                return -1L;
            }
            // Accumulates a negative value and negates it at the end. For example, "12" gives -1,
            // then -12, and returns 12.
            result = result * 10 - digit;
        }
        return -result;
    }


    public static ByteString parseNameWithoutVersion(byte[] key) {
        int pos = indexOfSeparator(key, separator);
        // pos is one past the '/', so the name length is pos - 8 - 1. For example, an 8-byte id
        // followed by "ab/" and 4 bytes puts '/' at 10, so pos is 11 and the length is 2, giving
        // "ab".
        return pos >= 0 ?
                ByteString.copyFrom(key, 8, pos - 8 - 1) :
                ByteString.copyFrom(key, 8, key.length - 8);
    }

    private static int indexOfSeparator(byte[] key, byte separator) {
        for (int i = 8; i < key.length; i++) {
            if (key[i] == separator) {
                return i + 1;
            }
        }
        return -1;
    }

    public static void validateKey(byte[] dirTreeKey) throws ErrorResponseException {
        // A key must hold the 8-byte parent id plus at least one name byte.
        if (dirTreeKey == null || dirTreeKey.length <= Long.BYTES) {
            throw new ErrorResponseException(IO_ERROR, "corrupted metadata: invalid directory index key detected: " +
                (dirTreeKey == null ? null : "length = " + dirTreeKey.length));
        }
    }

    public static void setParentId(long parentId, byte[] key) {
        assert key == null || key.length > 8 : "DirTreeIndex keys have parentId + name";
        // A null key is left alone. The key is rewritten only if it does not already start with
        // FileIdKeys.toKey(parentId), and then its first 8 bytes must be zero.
        if (key != null && Bytes.indexOf(key, FileIdKeys.toKey(parentId)) != 0) {
            assert ByteBuffer.wrap(key).getLong() == 0 :
                    "Cannot override first 8 bytes with parentId";
            byte[] parentIdBytes = Longs.toByteArray(parentId);
            assert parentIdBytes.length == 8;
            // Overwrites the caller's array in place. No new key is returned.
            System.arraycopy(parentIdBytes, 0, key, 0, parentIdBytes.length);

        }
    }

}

/*
 * Renders a metadata index key according to its index id. printable and hex are shared with
 * DatabaseLogDumpTool for its values.
 */
package com.peldavik.metadata.dump;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import java.nio.charset.StandardCharsets;

/** The key of a metadata index record, readable by the index it belongs to. */
class LogKey {

    final int indexType;
    final byte[] key;

    LogKey(int indexType, byte[] key) {
        this.indexType = indexType;
        this.key = key;
    }

    /** The file id of file id and dynamic metadata keys, -1 for others. */
    long getFileId() {
        switch (indexType) {
            case 2:
            case 3:
            case 6:
            case 7:
                // The file id is the first eight bytes read big-endian; a shorter key gives -1.
                return key.length >= Long.BYTES ? Longs.fromByteArray(key) : -1;
            default:
                return -1;
        }
    }

    @Override
    public String toString() {
        if (key == null) {
            return "<null>";
        }
        switch (indexType) {
            case 1:
            case 5:
                // Keys shorter than eight bytes are shown as hex.
                return key.length >= Long.BYTES ? "dir " + DirectoryTreeIndexKeys.describeKey(key) : hex(key);
            case 2:
            case 3:
            case 6:
            case 7:
                // Bytes after the 8-byte file id follow as hex: a 10-byte key with id 7 and
                // trailing bytes 01 02 prints "file 7 +0x0102".
                return key.length >= Long.BYTES ? "file " + getFileId()
                        + (key.length > Long.BYTES ? " +" + hex(ByteString.copyFrom(key, Long.BYTES,
                                key.length - Long.BYTES).toByteArray()) : "") : hex(key);
            default:
                return printable(key) ? "'" + new String(key, StandardCharsets.UTF_8) + "'" : hex(key);
        }
    }

    static boolean printable(byte[] bytes) {
        for (byte b : bytes) {
            // Java bytes are signed, so every byte of 0x80 or above is negative and fails the
            // first test; only 0x20 to 0x7e pass.
            if (b < 0x20 || b > 0x7e) {
                return false;
            }
        }
        // An empty array counts as not printable, so it prints as "0x".
        return bytes.length > 0;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : bytes) {
            // Masking with 0xff prevents sign extension: byte -1 prints as "ff", not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

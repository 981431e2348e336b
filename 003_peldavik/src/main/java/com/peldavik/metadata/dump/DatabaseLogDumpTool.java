/*
 * parseRecord chooses the protobuf type for a value from the index id and renders the key through
 * LogKey. formatRecord is simply the one-line text of that result. A value that fails to parse
 * becomes hex plus the parser's message, so one damaged record does not stop a dump.
 */
package com.peldavik.metadata.dump;

import com.google.common.primitives.Longs;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * Decodes the records of metadata indexes for the dump tools. The index ids are those of the
 * index checkpoint directories: 0 volume attributes and accounting, 1 and 5 directory tree, 2 and
 * 6 file ids, 3 and 7 dynamic file metadata, 4 usage accounting.
 */
final class DatabaseLogDumpTool {

    /** Prefix of the file error records in the volume index. */
    private static final byte[] FILE_ERROR_PREFIX = {'f', 'e', 'r'};

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private DatabaseLogDumpTool() {
    }

    static LogKey parseKey(int indexType, byte[] key) {
        return new LogKey(indexType, key);
    }

    /** The record as one line ("[index] key -> value"); verbose prints values in full. */
    static String formatRecord(int indexType, byte[] key, byte[] value, boolean verbose) {
        return parseRecord(indexType, key, value, verbose).toString();
    }

    static DumpedRecord parseRecord(int indexType, byte[] key, byte[] value, boolean verbose) {
        LogKey logKey = parseKey(indexType, key);
        // A null value stands for a deletion: the record keeps its key and has no text and no
        // attributes.
        if (value == null) {
            return new DumpedRecord(indexType, logKey, null, null);
        }
        try {
            switch (indexType) {
                case 1:
                case 5: {
                    MRCDATAMODEL$DirectoryTreeIndexEntry entry = MRCDATAMODEL$DirectoryTreeIndexEntry.parseFrom(value);
                    // POSIX attributes are carried only when the entry has metadata that has them;
                    // otherwise the field is null.
                    return new DumpedRecord(indexType, logKey, text(entry, verbose),
                            entry.hasMetadata() && entry.getMetadata().hasPosixAttrs()
                                    ? entry.getMetadata().getPosixAttrs() : null);
                }
                case 2:
                case 6: {
                    MRCDATAMODEL$FileIdIndexEntry entry = MRCDATAMODEL$FileIdIndexEntry.parseFrom(value);
                    return new DumpedRecord(indexType, logKey, text(entry, verbose),
                            entry.hasMetadata() && entry.getMetadata().hasPosixAttrs()
                                    ? entry.getMetadata().getPosixAttrs() : null);
                }
                case 3:
                case 7:
                    return new DumpedRecord(indexType, logKey,
                            text(MRCDATAMODEL$DynamicFileMetadata.parseFrom(value), verbose), null);
                // Ids 0 and 4, and any id not listed above, go to volumeValue.
                default:
                    return new DumpedRecord(indexType, logKey, volumeValue(key, value, verbose), null);
            }
        } catch (InvalidProtocolBufferException e) {
            // This also catches a failed FileErrorDetails parse thrown from volumeValue.
            return new DumpedRecord(indexType, logKey, LogKey.hex(value) + " (not parsable: " + e.getMessage() + ")",
                    null);
        }
    }

    /** Values of the volume index: file error details, counters (8 bytes) or raw bytes. */
    private static String volumeValue(byte[] key, byte[] value, boolean verbose) throws InvalidProtocolBufferException {
        // The key must be longer than the three prefix bytes, so a key of exactly "fer" is not
        // read as a file error record.
        if (key.length > FILE_ERROR_PREFIX.length && key[0] == FILE_ERROR_PREFIX[0] && key[1] == FILE_ERROR_PREFIX[1]
                && key[2] == FILE_ERROR_PREFIX[2]) {
            return text(MRCDATAMODEL$FileErrorDetails.parseFrom(value), verbose);
        }
        // An 8-byte value is read as a big-endian long: bytes 00 00 00 00 00 00 00 2A give "42".
        if (value.length == Long.BYTES) {
            return Long.toString(Longs.fromByteArray(value));
        }
        // Printable ASCII values are quoted; any other value, including an empty one, is shown as
        // hex.
        return LogKey.printable(value) ? "'" + new String(value, java.nio.charset.StandardCharsets.UTF_8) + "'"
                : LogKey.hex(value);
    }

    private static String text(Message message, boolean verbose) {
        // Verbose output is the full text format joined onto one line; otherwise the short debug
        // string is used.
        return verbose ? TextFormat.printer().printToString(message).trim().replace('\n', ' ')
                : TextFormat.shortDebugString(message);
    }
}

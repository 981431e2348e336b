/*
 * Wraps one record of the file id index. Its value is parsed into a FileIdIndexEntry only when
 * first needed, unless the iterator passes an already parsed entry. Both that entry and the
 * FileMetadataRecord built from it are cached.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.db.core.ScanResult;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

public class FileIdEntry {
    private final ScanResult rawEntry;
    private final long fileId;
    private MRCDATAMODEL$FileIdIndexEntry fileIdEntry;
    private FileMetadataRecord metadata;

    FileIdEntry(long fileId, ScanResult rawEntry) {
        this.fileId = fileId;
        this.rawEntry = rawEntry;
    }

    public FileIdEntry(long fileId, ScanResult rawEntry,
            MRCDATAMODEL$FileIdIndexEntry fileIdEntry) {
        this.fileId = fileId;
        this.rawEntry = rawEntry;
        this.fileIdEntry = fileIdEntry;
    }

    public long getFileId() {
        return this.fileId;
    }

    /**
     * Returns null while the entry has no metadata, and caches nothing in that case, so each call
     * checks again. Once the record is built it is cached, and later calls ignore the xattr
     * arguments.
     */
    public FileMetadataRecord getMetadata(ByteString peldavikAttrXattr,
            ByteString aclXattr) {
        if (fileIdEntry == null) {
            fileIdEntry = rawEntry.parseValue(MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
        }
        if (metadata == null) {
            if (fileIdEntry.hasMetadata()) {
                metadata = FileMetadataRecord.fromFileIdIndexEntry(fileIdEntry,
                        rawEntry.getKey(),
                        peldavikAttrXattr,
                        aclXattr);
            } else {
                return null;
            }
        }
        return metadata;
    }

    public byte[] getRawBytes() {
        // Returns the record's key bytes, not its value.
        return rawEntry.getKey();
    }

    public MRCDATAMODEL$FileIdIndexEntry getFileIdEntry() {
        if (fileIdEntry == null) {
            fileIdEntry = rawEntry.parseValue(MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
        }
        return fileIdEntry;
    }
}

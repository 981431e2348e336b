package com.peldavik.metadata.attributes.storage;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.store.table.DirectoryTreeRow;

/**
 * One row of the file id index: the file id key and its entry, parsed on first use.
 */
public class FileIdIndexRow {
    private final DirectoryTreeRow row;
    private MRCDATAMODEL$FileIdIndexEntry entry;

    public FileIdIndexRow(DirectoryTreeRow row) {
        this.row = row;
    }

    public DirectoryTreeRow getRow() {
        return row;
    }

    public byte[] getKey() {
        return row.getKey();
    }

    public long getFileId() {
        return FileIdKeys.toFileId(row.getKey());
    }

    public MRCDATAMODEL$FileIdIndexEntry getEntry() {
        if (entry == null) {
            entry = row.parseValue(MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
        }
        return entry;
    }

    /** The file's metadata if the entry holds it inline, else null. */
    public FileMetadataRecord getMetadataRecord(ByteString volumeUuid, ByteString volumeName) {
        MRCDATAMODEL$FileIdIndexEntry e = getEntry();
        return e.hasMetadata() && !e.getMetadata().getDiscarded()
                ? FileMetadataRecord.fromFileIdIndexEntry(e, row.getKey(), volumeUuid, volumeName) : null;
    }
}

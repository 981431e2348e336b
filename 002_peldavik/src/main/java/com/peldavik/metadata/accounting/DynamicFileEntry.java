/*
 * Wraps one scan result of the dynamic file metadata scan. It reads the file id from the key when
 * created, and parses the value into a FileEntry on the first getMetadata call, then caches it.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.db.core.ScanResult;
import com.peldavik.metadata.FileEntry;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;

public class DynamicFileEntry {
    private final long fileId;
    private final ScanResult entry;
    private FileEntry metadata;

    DynamicFileEntry(ScanResult entry) {
        this.entry = entry;
        this.fileId = DynamicFileIterator.readFileId(entry);
    }

    public long getFileId() {
        return fileId;
    }

    public FileEntry getMetadata() {
        if (metadata == null) {
            metadata = new FileEntry(fileId,
                entry.parseValue(MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance()));
        }
        return metadata;
    }

}

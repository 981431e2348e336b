/*
 * Wraps a file id met by an index scan and reads its metadata record, dynamic attributes and error
 * details from the session only when first asked, keeping each for later calls. The FileEntry
 * accessors getLayoutInfo and getFileError go through these same lazy readers, so a value is read
 * once whichever accessor asks first.
 */
package com.peldavik.metadata.query;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;

/**
 * A file met by an index scan. What the scanned index does not hold is read from the session
 * when first asked for, and kept.
 */
public class QueryEntry extends FileEntry {

    protected final long fileId;
    protected final MetadataSession session;
    protected FileMetadataRecord metadata;
    protected com.peldavik.metadata.FileEntry fileEntry;
    protected MRCDATAMODEL$FileErrorDetails errorDetails;
    private boolean errorDetailsRead;

    public QueryEntry(long fileId, MetadataSession session) {
        this.fileId = fileId;
        this.session = session;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    @Override
    public FileMetadataRecord getMetadata() {
        // A null from the session is not kept, so for a file the session does not find every call
        // asks the session again.
        if (metadata == null) {
            metadata = session.getFileById(fileId);
        }
        return metadata;
    }

    public com.peldavik.metadata.FileEntry getDynamicMetadata() {
        // Same lazy read as getMetadata: a null from the session is not kept and is read again on
        // the next call.
        if (fileEntry == null) {
            fileEntry = session.getFileAttributes(fileId);
        }
        return fileEntry;
    }

    public MRCDATAMODEL$FileErrorDetails getErrorDetails() {
        // Most files have no error details, so the session returns null. The errorDetailsRead flag
        // keeps that null as an answer, so later calls do not read the session again.
        if (errorDetails == null && !errorDetailsRead) {
            errorDetails = session.getFileErrorDetails(fileId);
            errorDetailsRead = true;
        }
        return errorDetails;
    }

    @Override
    public com.peldavik.metadata.FileEntry getLayoutInfo() {
        return getDynamicMetadata();
    }

    @Override
    public MRCDATAMODEL$FileErrorDetails getFileError() {
        return getErrorDetails();
    }
}

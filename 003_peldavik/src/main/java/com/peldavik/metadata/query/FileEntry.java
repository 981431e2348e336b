package com.peldavik.metadata.query;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails;

/**
 * A file as queries see it: its id, its metadata, its layout and placement (dynamic metadata)
 * and its error mark. What is not known (e.g. no error) is null.
 */
public abstract class FileEntry {

    public abstract long getFileId();

    public abstract FileMetadataRecord getMetadata();

    /** The file's dynamic metadata: layout, placement, stubs. */
    public abstract com.peldavik.metadata.FileEntry getLayoutInfo();

    public abstract MRCDATAMODEL$FileErrorDetails getFileError();
}

package com.peldavik.metadata.accounting;

import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * Accepts the rows of files: those that hold a file's metadata and those that link the file id to
 * its directory entries (parent ids and names); rows with neither are skipped.
 */
public class DefaultFileIdFilter implements FileIdFilter {

    @Override
    public boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry entry) {
        return entry != null && (entry.hasMetadata() || entry.getParentIdCount() > 0);
    }
}

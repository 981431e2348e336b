package com.peldavik.metadata.accounting;

import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

/**
 * Accepts the rows that hold a file's metadata; rows that are only back links of directory
 * entries (parent ids and names, no metadata) are skipped.
 */
public class DefaultFileIdFilter implements FileIdFilter {

    @Override
    public boolean accept(long fileId, MRCDATAMODEL$FileIdIndexEntry entry) {
        return entry != null && entry.hasMetadata();
    }
}

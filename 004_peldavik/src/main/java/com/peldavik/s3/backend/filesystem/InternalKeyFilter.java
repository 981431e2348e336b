/*
 * Guava predicate handed to directory listings that drops entries for internal upload, multipart
 * and object-data files, plus the .snapshots tree unless the entry is itself a snapshot.
 */
package com.peldavik.s3.backend.filesystem;

import com.google.common.base.Predicate;
import com.peldavik.client.FileStatus;

/**
 * Accepts only directory entries that are not internal S3 metadata.
 */
class InternalKeyFilter implements Predicate<FileStatus> {
    static final Predicate<FileStatus> INSTANCE = new InternalKeyFilter();

    private InternalKeyFilter() {}

    public boolean accepts(FileStatus entry) {
        final String name = entry.getPath();
        // The first three checks look at the full path and the last only at the entry name.
        return !name.startsWith(".peldavik_s3_upload")
                && !name.startsWith(".peldavik.s3.multipart")
                && !(!entry.isSnapshot() && name.startsWith(".snapshots"))
                && !entry.getName().startsWith(".peldavik_s3_object_data");
    }

    @Override
    public boolean apply(FileStatus filesystemKeyStore) {
        return accepts(filesystemKeyStore);
    }
}

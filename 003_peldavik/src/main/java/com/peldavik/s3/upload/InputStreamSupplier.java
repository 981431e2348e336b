package com.peldavik.s3.upload;

import com.peldavik.client.FileSystemClient;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.request2.ByteRange;
import com.peldavik.s3.request2.S3Exception;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a new object as a sequence of streams, e.g. the parts of a multipart upload, read
 * one after the other.
 */
interface InputStreamSupplier {

    boolean hasNext();

    InputStream nextStream() throws IOException;

    /** The data of a stored object, or of the given range of it when range is not null. */
    static InputStreamSupplier forObject(FileSystemClient client, StoredObject object, ByteRange range)
            throws S3Exception {
        final long offset = range == null ? 0 : range.getOffset();
        final long length = range == null ? object.getSize() : range.getLength(object.getSize());
        return new InputStreamSupplier() {
            private boolean done;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public InputStream nextStream() throws IOException {
                done = true;
                return client.truncateFile(object.getDisplayName(), offset, length);
            }
        };
    }
}

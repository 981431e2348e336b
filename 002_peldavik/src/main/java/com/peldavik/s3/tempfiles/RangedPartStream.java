/*
 * Yields exactly one read stream over an S3Object: the whole file when no range is given,
 * otherwise the range's offset and a length resolved against the object's size. hasNext turns
 * false after the first nextStream call, and any later call throws NoSuchElementException.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.client.FileSystem;
import com.peldavik.s3.common.ByteRange;
import com.peldavik.s3.model.S3Object;
import com.peldavik.s3.common.S3Exception;

import java.io.InputStream;
import java.util.NoSuchElementException;

class RangedPartStream implements PartStreamSource {
    final ByteRange range;
    final FileSystem client;
    final S3Object s3Object;
    /**
     * Starts false and is set by the first nextStream call.
     */
    boolean consumed;

    RangedPartStream(ByteRange range, FileSystem client, S3Object s3Object) {
        this.range = range;
        this.client = client;
        this.s3Object = s3Object;
    }

    @Override
    public InputStream nextStream() throws S3Exception {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Marked before the file is opened, so a failed open also exhausts this source.
        consumed = true;
        if (range == null) {
            return client.openFileForRead(s3Object.getFilePath(), 0L, s3Object.getSize());
        }
        long length = range.getLength(s3Object.getSize());
        return client.openFileForRead(s3Object.getFilePath(), range.getOffset(), length);
    }

    @Override
    public boolean hasNext() {
        return !consumed;
    }
}

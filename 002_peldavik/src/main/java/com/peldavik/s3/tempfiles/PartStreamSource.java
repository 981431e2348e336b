/*
 * Supplies the input streams that ObjectStoreHelper.writeParts copies into one file in turn;
 * create always returns a single-stream RangedPartStream over the given object and byte range.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.client.FileSystem;
import com.peldavik.s3.common.ByteRange;
import com.peldavik.s3.model.S3Object;
import com.peldavik.s3.common.S3Exception;

import java.io.InputStream;

interface PartStreamSource {
    static PartStreamSource create(FileSystem client, S3Object object, ByteRange localByteRange) {
        return new RangedPartStream(localByteRange, client, object);
    }
    boolean hasNext();

    InputStream nextStream() throws S3Exception;
}

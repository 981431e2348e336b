package com.peldavik.s3.request2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.s3.S3Limits;

public class CompletedPart
{
    private final int partNumber;
    private final String etag;

    CompletedPart(int partNumber, String etag)
    {
        // Valid numbers run from 1 to the configured maximum, inclusive, so a number above the
        // limit is rejected. An empty ETag is rejected too. Both failures are
        // IllegalArgumentException.
        Preconditions.checkArgument(partNumber > 0 && partNumber <= S3Limits.maxMultipartParts.get());
        Preconditions.checkArgument(!Strings.isNullOrEmpty(etag));
        this.partNumber = partNumber;
        this.etag = etag;
    }

    public String getETag()
    {
        return etag;
    }

    public int getNumber()
    {
        return partNumber;
    }
}

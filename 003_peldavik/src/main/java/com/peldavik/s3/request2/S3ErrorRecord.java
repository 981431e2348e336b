/*
 * Immutable record of one S3 error: its code, the request id and the resource it concerns. The
 * package-visible fields are read directly by ErrorXml. The constructor asserts that all three are
 * set and that the request id is non-empty.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.s3.acl.ResourcePath;

public class S3ErrorRecord
{
    final String requestId;
    final ResourcePath resource;
    final S3ErrorCode code;

    public S3ErrorRecord(final S3ErrorCode code, final String requestId, final ResourcePath resource)
    {
        assert(code != null);
        assert(resource != null);
        assert(!Strings.isNullOrEmpty(requestId));
        this.code = code;
        this.requestId = requestId;
        this.resource = resource;
    }

    public S3ErrorCode getCode()
    {
        return code;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public ResourcePath getResource()
    {
        return resource;
    }

    @Override
    public String toString()
    {
        // Prints as "RQ <requestId>@<resource>: <code>", using the resource's own toString.
        return "RQ " + requestId + '@' + resource + ": " + code.toString();
    }
}

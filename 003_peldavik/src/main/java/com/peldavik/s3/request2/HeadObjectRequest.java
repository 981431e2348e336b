/*
 * Turns an authenticated request into a parsed HEAD-object request. It refuses version-specific
 * requests, resolves the object key handle from the resource path and parses the conditional
 * headers, then exposes all three through ObjectRequestContext.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthContext;

public class HeadObjectRequest extends EncodingTypeRequest implements ObjectRequestContext
{
    private final StoredObject object;
    private final ConditionalHeaders preconditions;

    public HeadObjectRequest(AuthContext request) throws S3Exception
    {
        super(request);
        // A non-empty versionId query is logged and answered with NotImplemented before any other
        // parsing.
        if (!Strings.isNullOrEmpty(request.getParameter(SubResource.VERSION_ID))) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: HEAD object %s with query '%s'",
                               request.getResourcePath(), SubResource.VERSION_ID);
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
        this.object = request.getResourcePath().toKeyHandle();
        this.preconditions = new ConditionalHeaders(request.getHeaders());
        // Reached only after both fields are set, so a header that fails to parse leaves
        // completeParsing uncalled.
        request.completeParsing();
    }

    @Override
    public StoredObject getObject()
    {
        return object;
    }

    @Override
    public ConditionalHeaders getPreconditions()
    {
        return preconditions;
    }

    @Override
    public AuthContext getAuthContext()
    {
        return getRequest();
    }
}

/*
 * Gives code that works on one object its target object, parsed conditional headers and
 * authenticated request context.
 */
package com.peldavik.s3.request2;

import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthContext;

public interface ObjectRequestContext
{
    public StoredObject getObject();

    public ConditionalHeaders getPreconditions();

    public AuthContext getAuthContext();
}

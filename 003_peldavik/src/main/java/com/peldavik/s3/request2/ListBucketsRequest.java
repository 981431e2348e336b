/*
 * For a list-all-buckets call, records the principal's string form as the display name, then marks
 * the request parsed.
 */
package com.peldavik.s3.request2;

import com.peldavik.s3.auth.AuthContext;

public class ListBucketsRequest extends BaseRequest {
    final String displayName;
    
    public ListBucketsRequest(final AuthContext request) {
        super(request);
        displayName = request.getPrincipal().toString();
        request.completeParsing();
    }
    
    public String getDisplayName() {
        return displayName;
    }
}

package com.peldavik.client.bucket;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds the headers every S3 response carries: the request id and the id of the answering host. */
public class BucketHeaders {
    static final BucketHeaders INSTANCE = new BucketHeaders();

    /**
     * The request and host ids as x-amz-request-id and x-amz-id-2. hasBucketName and bucketName
     * name the bucket the request addressed (by host name or path); they add no header.
     */
    public Map<String, String> createHeaders(String requestId, String hostId, boolean hasBucketName, String bucketName) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (requestId != null) {
            headers.put("x-amz-request-id", requestId);
        }
        if (hostId != null) {
            headers.put("x-amz-id-2", hostId);
        }
        return headers;
    }
}

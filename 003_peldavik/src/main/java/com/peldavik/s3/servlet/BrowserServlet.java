package com.peldavik.s3.servlet;

import java.util.Locale;

/**
 * The S3 browser: a web application kept in the browser bucket and served to browsers on the
 * host "browserbucket.hostname" without signature. Paths ending in '/' serve their index.html.
 */
public class BrowserServlet {
    static final String INDEX = "index.html";

    private final String bucketName;

    public BrowserServlet(String bucketName) {
        this.bucketName = bucketName.toLowerCase(Locale.ROOT);
    }

    public String getBucketName() {
        return bucketName;
    }

    /** Whether the bucket named by the request's host is the browser bucket. */
    public boolean serves(String hostBucket) {
        return bucketName.equals(hostBucket);
    }

    /** The path of the browser bucket object a request path stands for. */
    public String toObjectPath(String path) {
        String p = path == null || path.isEmpty() ? "/" : path;
        return "/" + bucketName + (p.endsWith("/") ? p + INDEX : p);
    }
}

package com.peldavik.s3.request2;

/**
 * S3 ACL permissions; the constant names are the names used in ACL XML and in x-amz-grant-*
 * headers (with '-' for '_').
 */
public enum Permission {
    FULL_CONTROL, READ, WRITE, READ_ACP, WRITE_ACP
}

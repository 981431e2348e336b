package com.peldavik.s3.acl;

/**
 * Names of the extended attributes that hold an object's S3 metadata in the file system. User
 * metadata is stored under MetadataMapper.S3_PREFIX plus its header name, encryption settings
 * under MetadataMapper.S3_ENC_PREFIX.
 */
public enum HeaderName {
    ETAG("s3.etag"),
    MD5_BASE64("s3.content-md5"),
    CONTENT_TYPE("s3.content-type"),
    CONTENT_LANGUAGE("s3.content-language"),
    EXPIRES("s3.expires"),
    CACHE_CONTROL("s3.cache-control"),
    CONTENT_DISPOSITION("s3.content-disposition"),
    CONTENT_ENCODING("s3.content-encoding"),
    STORAGE_CLASS("s3.storage-class"),
    /** "true" on the entry that marks an object version as deleted. */
    OBJECT_DELETE_MARKER("s3.delete-marker"),
    /** The file system's own retention attribute, which the metadata service enforces. */
    PELDAVIK_RETENTION_SYSATTR("peldavik.retention_timestamp");

    private final String key;

    HeaderName(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

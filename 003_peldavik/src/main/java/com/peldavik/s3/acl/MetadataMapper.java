/*
 * Translates a StoredObject's metadata into a flat map of header names to values. toHeaders
 * produces the full set, and diffMetadata produces only the changes between an old and a new
 * object. User metadata keys go under the "s3." prefix and encryption headers under "s3.enc.",
 * while HTTP headers and the storage class use HeaderName keys. Both methods call getters that
 * assert hasMetadata, so the objects passed in must carry metadata.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.s3.request2.ContentTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps between metadata of StoredObjects and HTTP headers.
 */
public abstract class MetadataMapper {

    public static final String QUOTE = "\"";
    public static final String MULTIPART_PREFIX = "s3.multipart.";
    public static final String MULTIPART_DESTINATION_PATH = MULTIPART_PREFIX + "destination-path";
    public static final String MULTIPART_RETENTION_TIMESTAMP = MULTIPART_PREFIX + "retention_timestamp";

    public static final String S3_PREFIX = "s3.";
    public static final String S3_ENC_PREFIX = S3_PREFIX + "enc.";
    private static final String PELDAVIK_PREFIX = "peldavik.";
    /**
     * The leading zero makes 0666 and 0777 octal literals, so the defaults are 438 and 511 in
     * decimal.
     */
    public static final IntegerConstant DEFAULT_FILE_MODE = new IntegerConstant("peldavik.s3.posix_file_access_mode", 0666);
    public static final IntegerConstant DEFAULT_DIRECTORY_MODE = new IntegerConstant("peldavik.s3.posix_directory_access_mode", 0777);

    private MetadataMapper() {
    }

    /**
     * Null or empty HTTP fields are left out rather than written as empty strings.
     */
    public static Map toHeaders(StoredObject o) {
        Map<String, String> headers = Maps.newHashMap();

        // x-amz user metadata
        for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) o.getUserMetadata().entrySet()) {
            if (ContentTypes.RETENTION_SYSATTR_KEY.get().equals(e.getKey())) {
                // the retention attribute is not exposed as user metadata
                continue;
            }
            // Example: user key "color" with value "red" becomes "s3.color" -> "red".
            String prefixedKey = S3_PREFIX + e.getKey();
            headers.put(prefixedKey, e.getValue());
        }

        // ETag
        if (!o.isEmpty() && !Strings.isNullOrEmpty(o.getEtag())) {
            headers.put(HeaderName.ETAG.getKey(), o.getEtag());
        }

        // HTTP metadata headers
        if (!Strings.isNullOrEmpty(o.getContentType())) {
            headers.put(HeaderName.CONTENT_TYPE.getKey(), o.getContentType());
        }
        if (!Strings.isNullOrEmpty(o.getContentLanguage())) {
            headers.put(HeaderName.CONTENT_LANGUAGE.getKey(), o.getContentLanguage());
        }
        if (!Strings.isNullOrEmpty(o.getExpires())) {
            headers.put(HeaderName.EXPIRES.getKey(), o.getExpires());
        }
        if (!Strings.isNullOrEmpty(o.getCacheControl())) {
            headers.put(HeaderName.CACHE_CONTROL.getKey(), o.getCacheControl());
        }
        if (!Strings.isNullOrEmpty(o.getContentDisposition())) {
            headers.put(HeaderName.CONTENT_DISPOSITION.getKey(), o.getContentDisposition());
        }
        if (!Strings.isNullOrEmpty(o.getContentEncoding())) {
            headers.put(HeaderName.CONTENT_ENCODING.getKey(), o.getContentEncoding());
        }

        // Unlike the HTTP fields, the storage class is always written, using its wire name such as
        // "STANDARD".
        headers.put(HeaderName.STORAGE_CLASS.getKey(), o.getStorageClass().toString());

        headers.putAll(o.getUserEncryption().toHeaders(S3_ENC_PREFIX));

        return headers;
    }

    /**
     * Returns only the entries to write, and a null value means the stored key is to be removed.
     * With forceReplacement true, only new or changed user metadata is reported: there are no
     * removals and no HTTP, storage class or encryption entries.
     */
    public static Map diffMetadata(StoredObject oldObject, StoredObject newObject, boolean forceReplacement) {
        Map<String, String> diff = new HashMap<>();

        // x-amz user metadata
        for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) newObject.getUserMetadata().entrySet()) {
            // An entry counts when its new value is non-empty and differs from the old one. An
            // empty new value is never written, so it can only show up as a removal below.
            if (!Strings.isNullOrEmpty(e.getValue())
                    && (!e.getValue().equals(oldObject.getUserMetadata().get(e.getKey())))) {
                diff.put(toStoredKey(e.getKey()), e.getValue());
            }
        }

        if (!forceReplacement) {
            // Remove metadata that is no longer present
            for (String key : (Set<String>) oldObject.getUserMetadata().keySet()) {
                // Example: old {a=1, b=2} and new {b=3} give {s3.b=3, s3.a=null}.
                if (!Strings.isNullOrEmpty((String) oldObject.getUserMetadata().get(key))
                        && Strings.isNullOrEmpty((String) newObject.getUserMetadata().get(key))) {
                    diff.put(toStoredKey(key), null);
                }
            }

            // HTTP metadata headers
            if (!Strings.isNullOrEmpty(newObject.getContentType())
                    && !newObject.getContentType().equals(oldObject.getContentType())) {
                diff.put(HeaderName.CONTENT_TYPE.getKey(), newObject.getContentType());
            }
            if (!Strings.isNullOrEmpty(newObject.getContentLanguage())
                    && !newObject.getContentLanguage().equals(oldObject.getContentLanguage())) {
                diff.put(HeaderName.CONTENT_LANGUAGE.getKey(), newObject.getContentLanguage());
            }
            if (!Strings.isNullOrEmpty(newObject.getExpires())
                    && !newObject.getExpires().equals(oldObject.getExpires())) {
                diff.put(HeaderName.EXPIRES.getKey(), newObject.getExpires());
            }
            if (!Strings.isNullOrEmpty(newObject.getCacheControl())
                    && !newObject.getCacheControl().equals(oldObject.getCacheControl())) {
                diff.put(HeaderName.CACHE_CONTROL.getKey(), newObject.getCacheControl());
            }
            if (!Strings.isNullOrEmpty(newObject.getContentDisposition())
                    && !newObject.getContentDisposition().equals(oldObject.getContentDisposition())) {
                diff.put(HeaderName.CONTENT_DISPOSITION.getKey(), newObject.getContentDisposition());
            }
            if (!Strings.isNullOrEmpty(newObject.getContentEncoding())
                    && !newObject.getContentEncoding().equals(oldObject.getContentEncoding())) {
                diff.put(HeaderName.CONTENT_ENCODING.getKey(), newObject.getContentEncoding());
            }

            // Enum constants are singletons, so an identity comparison is enough here.
            if (oldObject.getStorageClass() != newObject.getStorageClass()) {
                diff.put(HeaderName.STORAGE_CLASS.getKey(), newObject.getStorageClass().toString());
            }

            if (!oldObject.getUserEncryption().equals(newObject.getUserEncryption())) {
                // When the encryption settings differ, the new object's full set of encryption
                // headers is added, not just the changed ones.
                diff.putAll(newObject.getUserEncryption().toHeaders(S3_ENC_PREFIX));
            }
        }

        return diff;
    }

    /**
     * The retention key is the one user key stored under Peldavik's own header name instead of the
     * "s3." prefix. toHeaders, by contrast, drops it.
     */
    private static String toStoredKey(String key) {
        if (ContentTypes.RETENTION_SYSATTR_KEY.get().equals(key)) {
            return HeaderName.PELDAVIK_RETENTION_SYSATTR.getKey();
        } else {
            return S3_PREFIX + key;
        }
    }
}

/*
 * Holds one object's path together with its owner, size, modification time, storage class, access
 * policy, user metadata, HTTP headers and encryption settings. Objects start as bare handles built
 * from a path or from an access policy alone. withUpdates then returns a filled-in copy after
 * checking its required fields, and the copy constructor moves an existing object to another path
 * or policy. A null owner marks an object without metadata, and the metadata getters assert
 * against that case. The ETag and retention value stay mutable through setters, and an empty
 * object with no ETag reports a fixed default.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.ContentTypes;
import com.peldavik.s3.request2.EncryptionHeaders;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.util.BinaryCodec;
import lombok.SneakyThrows;

import java.util.Map;

/**
 * Internal state of an object.
 */
public class StoredObject {

    private static final String ETAG_SOURCE_BASE64 = "1B2M2Y8AsgTpgAmY7PhCfg==";
    /**
     * Computed once at class load by base64-decoding the constant and hex-encoding the bytes in
     * lower case. It is reported as the ETag of objects of size 0 that have none of their own.
     */
    public static final String EMPTY_ETAG = BinaryCodec.toHex(BinaryCodec.decodeBase64(ETAG_SOURCE_BASE64)).toLowerCase();
    private static final String QUOTED_EMPTY_ETAG = "\"" + EMPTY_ETAG + "\"";

    private final ResourcePath info;
    private final String owner;
    private final long size;
    private final long lastModifiedMs;
    private final StorageClass storageClass;
    private final AccessPolicy permissions;
    /**
     * A raw Map that MetadataMapper reads with String keys and values. The retention value also
     * lives here under the retention key.
     */
    private final Map userMetadata;

    // HTTP metadata headers.
    private final String contentType;
    private final String contentLanguage;
    private final String expires;
    private final String cacheControl;
    private final String contentDisposition;
    private final String contentEncoding;
    private final String restoreHeader;
    private final EncryptionHeaders userEncryption;

    // Peldavik extensions
    private String retentionSysattr;

    /**
     * Not final so that setEtag can replace it after construction. Both bare constructors start it
     * at EMPTY_ETAG.
     */
    private String etag;

    // Create a metadata-free StoredObject
    /* package */ StoredObject(ResourcePath info) {
        this.info = info;
        this.etag = EMPTY_ETAG;

        this.owner = null;
        this.storageClass = null;
        this.permissions = null;
        this.size = -1;
        // -1 marks size and modification time as unknown. Because isEmpty tests size == 0, a bare
        // handle does not count as empty.
        this.lastModifiedMs = -1;
        this.userMetadata = null;

        // HTTP metadata headers.
        this.contentType = null;
        this.contentLanguage = null;
        this.expires = null;
        this.cacheControl = null;
        this.contentDisposition = null;
        this.contentEncoding = null;
        this.restoreHeader = null;
        this.userEncryption = null;
    }

    /* package */ StoredObject(AccessPolicy permissions) {
        // This handle has no path, so methods that read info, such as getName, isDirectory, equals
        // and hashCode, need an object built with a path.
        this.info = null;
        this.etag = EMPTY_ETAG;

        this.owner = null;
        this.storageClass = null;
        this.permissions = permissions;
        this.size = -1;
        this.lastModifiedMs = -1;
        this.userMetadata = null;

        // HTTP metadata headers.
        this.contentType = null;
        this.contentLanguage = null;
        this.expires = null;
        this.cacheControl = null;
        this.contentDisposition = null;
        this.contentEncoding = null;
        this.restoreHeader = null;
        this.userEncryption = null;
    }

    /**
     * Takes the new path and policy and copies everything else from other. The user metadata Map
     * is the same instance, not a copy, so changes to it show in both objects.
     */
    public StoredObject(StoredObject other, ResourcePath info, AccessPolicy permissions) {
        this.info = info;
        this.permissions = permissions;

        this.etag = other.etag;
        this.owner = other.owner;
        this.storageClass = other.storageClass;
        this.size = other.size;
        this.lastModifiedMs = other.lastModifiedMs;
        this.userMetadata = other.userMetadata;

        // HTTP metadata headers.
        this.contentType = other.contentType;
        this.contentLanguage = other.contentLanguage;
        this.expires = other.expires;
        this.cacheControl = other.cacheControl;
        this.contentDisposition = other.contentDisposition;
        this.contentEncoding = other.contentEncoding;
        this.restoreHeader = other.restoreHeader;
        this.userEncryption = other.userEncryption;
        this.retentionSysattr = other.retentionSysattr;
    }

    private StoredObject(StoredObject other,
                         String dummy,
                         String etag,
                         String owner,
                         String contentType,
                         String contentLanguage,
                         String expires,
                         String cacheControl,
                         String contentDisposition,
                         String contentEncoding,
                         long size,
                         StorageClass storageClass,
                         long lastModifiedMs,
                         Map userMetadata,
                         AccessPolicy permissions,
                         EncryptionHeaders userEncryption) {
        this.info = other.info;
        this.owner = owner;
        this.size = size;
        this.storageClass = storageClass;
        this.lastModifiedMs = lastModifiedMs;
        this.etag = etag;
        this.userMetadata = userMetadata;
        this.permissions = permissions;

        // HTTP metadata headers.
        this.contentType = contentType;
        this.contentLanguage = contentLanguage;
        this.expires = expires;
        this.cacheControl = cacheControl;
        this.contentDisposition = contentDisposition;
        this.contentEncoding = contentEncoding;
        this.userEncryption = userEncryption;

        // The retention value is read out of the given metadata at construction, so userMetadata
        // must be non-null; withUpdates checks this. The restore header is never carried over, so
        // every object built here has none.
        this.retentionSysattr = (String) userMetadata.get(ContentTypes.RETENTION_SYSATTR_KEY.get());
        this.restoreHeader = null;
    }

    public StoredObject withUpdates(String etagAsPeldavikXattr,
                                    String etag,
                                    String owner,
                                    String contentType,
                                    String contentLanguage,
                                    String expires,
                                    String cacheControl,
                                    String contentDisposition,
                                    String contentEncoding,
                                    long size,
                                    StorageClass storageClass,
                                    long lastModifiedMs,
                                    Map userMetadata,
                                    AccessPolicy permissions,
                                    EncryptionHeaders userEncryption) {
        Preconditions.checkArgument(owner != null, "Invalid owner given.");
        Preconditions.checkArgument(size >= 0, "Invalid size given.");
        Preconditions.checkArgument(storageClass != null, "StorageClass undefined.");
        Preconditions.checkArgument(lastModifiedMs >= 0, "Invalid last modification timestamp.");
        Preconditions.checkArgument(userMetadata != null, "User metadata must not be null.");
        Preconditions.checkArgument(permissions != null, "User permissions must not be null.");
        Preconditions.checkArgument(userEncryption != null, "User encryption must not be null.");
        // Example: size 0 with a null or "" etag gets EMPTY_ETAG, while size 5 with an empty etag
        // keeps it empty.
        if (Strings.isNullOrEmpty(etag) && (size == 0)) {
            // ensure the ETag of empty objects is correct, even if it wasn't available.
            etag = EMPTY_ETAG;
        }
        // The result keeps this object's path, and this object itself is not changed.
        return new StoredObject(this, etagAsPeldavikXattr, etag, owner, contentType, contentLanguage, expires, cacheControl,
                contentDisposition, contentEncoding, size, storageClass, lastModifiedMs, userMetadata, permissions, userEncryption);
    }

    public boolean hasMetadata() {
        return owner != null;
    }

    public AccessPolicy getPermissions() {
        assert hasMetadata();
        return permissions;
    }

    /**
     * Plain alias of getPermissions, so it asserts metadata as well.
     */
    public AccessPolicy getAccessPolicy() {
        return getPermissions();
    }

    public EncryptionHeaders getUserEncryption() {
        assert hasMetadata();
        return userEncryption;
    }

    public String getQuotedEtag() {
        // Bare handles have size -1, so this fallback applies only to objects whose size is really
        // 0.
        if (isEmpty() && (Strings.isNullOrEmpty(etag))) {
            // ensure the ETag of empty objects is correct, even if it wasn't available.
            return QUOTED_EMPTY_ETAG;
        }
        // Example: a stored etag abc comes back with surrounding double quotes, as "abc".
        return '\"' + getEtag() + '\"';
    }

    public String getEtag() {
        // A non-empty stored ETag is returned unchanged for any size.
        if (isEmpty() && (Strings.isNullOrEmpty(etag))) {
            // ensure the ETag of empty objects is correct, even if it wasn't available.
            return EMPTY_ETAG;
        }
        return etag;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void setEtag(String etag) {
        // This is only checked when assertions are enabled. Without them, an empty value is
        // stored, and getEtag then falls back to EMPTY_ETAG for empty objects.
        assert !Strings.isNullOrEmpty(etag);
        this.etag = etag;
    }

    public String getContentType() {
        assert hasMetadata();
        return contentType;
    }

    public String getContentLanguage() {
        assert hasMetadata();
        return contentLanguage;
    }

    public String getExpires() {
        assert hasMetadata();
        return expires;
    }

    public String getCacheControl() {
        assert hasMetadata();
        return cacheControl;
    }

    public String getContentDisposition() {
        assert hasMetadata();
        return contentDisposition;
    }

    public String getContentEncoding() {
        assert hasMetadata();
        return contentEncoding;
    }

    public boolean isDirectory() {
        // A key counts as a directory only by its trailing slash; no stored flag is involved.
        return info.key.endsWith("/");
    }

    public String getName() {
        return info.key;
    }

    /**
     * The suffix, when set, is used in place of the full key.
     */
    public String getDisplayName() {
        return Strings.isNullOrEmpty(info.suffix) ? info.key : info.suffix;
    }

    /**
     * Retrieve the parent of this StoredObject.
     */
    public String getParentPath() {
        int index;
        if (isDirectory()) {
            index = info.key.lastIndexOf("/", info.key.length() - 2 /* ignore trailing slash */);
        } else {
            index = info.key.lastIndexOf("/");
        }
        // Index 0 and -1 both yield null. Examples: "a/b/c" gives "a/b", directory "a/b/" gives
        // "a", while "/x", "a/" and "a" give null.
        if (index > 0) {
            return info.key.substring(0, index);
        }
        return null;
    }

    public Grantee getOwner() {
        assert hasMetadata();
        // The policy's owner wins when it is set. Otherwise an ID-type grantee is built from the
        // stored owner string.
        return permissions.getOwner() == null ? new Grantee(GranteeType.ID, owner) : permissions.getOwner();
    }

    // Size of the object's data in bytes.
    public long getSize() {
        assert hasMetadata();
        return size;
    }

    public long getLastModifiedMs() {
        assert hasMetadata();
        return lastModifiedMs;
    }

    public StorageClass getStorageClass() {
        assert hasMetadata();
        return storageClass;
    }

    public String getRestoreHeader() {
        assert hasMetadata();
        return restoreHeader;
    }

    public String getRetentionSysattr() {
        return retentionSysattr;
    }

    public String getRetention() {
        // Returns the same field as getRetentionSysattr.
        return retentionSysattr;
    }

    public boolean hasTrailingSlash() {
        return isDirectory();
    }

    public void setRetentionSysattr(String retentionSysattr) {
        this.retentionSysattr = retentionSysattr;
    }

    public Bucket getBucket() {
        return info.toBucketHandle();
    }

    public ResourcePath getInfo() {
        return info;
    }

    public Map getUserMetadata() {
        assert hasMetadata();
        return userMetadata;
    }

    @Override
    public String toString() {
        return "Bucket: " + info.bucket + ", Object: " + info.key;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof StoredObject) {
            // Equality and hashing use the whole ResourcePath, whereas Bucket compares only the
            // bucket name.
            return info.equals(((StoredObject) o).info);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }

    /**
     * Checks if a name is a valid Object id or not.
     */
    @SneakyThrows
    static void validateObjectName(String name) {
        try {
            // startsWith rules match only at the start, so x/.snapshots passes, while the
            // object-data and slash markers are rejected anywhere, e.g.
            // a/b.peldavik_s3_object_data. Failures become InvalidURI; a null name throws
            // NullPointerException instead.
            Preconditions.checkArgument(!name.contains("//"), "Object name must not contain '//'.");
            Preconditions.checkArgument(!name.startsWith("/"), "Object name must not start with '/'.");
            Preconditions.checkArgument(!name.startsWith(".peldavik.s3.multipart"),
                    "Object name must not be in the sub directory '.peldavik.s3.multipart'.");
            Preconditions.checkArgument(!name.startsWith(".snapshots"),
                    "Object name must not begin with Peldavik reserved .snapshots");
            Preconditions.checkArgument(!name.startsWith(".peldavik_s3_upload"),
                    "Object name must not be in the sub directory '.peldavik_s3_upload'.");
            Preconditions.checkArgument(!name.contains(".peldavik_s3_object_data"),
                    "Object name must not contain '.peldavik_s3_object_data'.");
            Preconditions.checkArgument(!name.contains("_peldavik_s3_slash"),
                    "Object name must not contain '_peldavik_s3_slash'.");
        } catch (IllegalArgumentException e) {
            // Checks run in order, so only the first failing rule's message is logged, at info
            // level, before it is wrapped.
            Logging.logMessage(Logging.LEVEL_INFO, StoredObject.class, "Invalid Object name: %s Error: %s", name, e.getMessage());
            throw new S3Exception(S3ErrorCode.InvalidURI, e);
        }
    }
}

package com.peldavik.s3.upload;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.s3.acl.AclBuilder;
import com.peldavik.s3.acl.HeaderName;
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.backend.filesystem.ObjectLookup;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.ContentTypes;
import com.peldavik.s3.request2.EncryptionHeaders;
import com.peldavik.s3.request2.Permission;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.util.BinaryCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the objects of a bucket in its file system and turns file entries into objects. An
 * object is a file under its key, or, where the key is also a directory, the data file kept in
 * that directory (ObjectUploader.objectKeyPath). Object metadata comes from the file's
 * attributes, its access policy from the file's ACL.
 */
public class CpuTopologyProvider implements ObjectLookup {
    private final FileSystemClient client;
    private final String bucketName;
    private final boolean validate;

    /**
     * @param validate whether keys of the entries must be valid object names.
     */
    public CpuTopologyProvider(FileSystemClient client, String bucketName, boolean validate) {
        this.client = client;
        this.bucketName = bucketName;
        this.validate = validate;
    }

    /**
     * @param withAcl whether the object's access policy is read too.
     * @return the object, or null when there is none under the key.
     */
    public StoredObject lookup(String key, boolean withAcl) throws S3Exception {
        try {
            boolean slash = key.endsWith(File.separator);
            String path = slash ? key.substring(0, key.length() - 1) : key;
            FileStatus status = stat(path, withAcl);
            if (status == null) {
                return null;
            }
            if (status.isDirectory()) {
                String dataPath = ObjectUploader.objectKeyPath(FileSystemClient.splitPath(path), slash);
                FileStatus data = stat(dataPath, withAcl);
                return data == null ? null : toObject(key, dataPath, data);
            }
            return slash ? null : toObject(key, path, status);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException | RuntimeException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * The object a listed entry stands for: a file is the object of its path; a directory stands
     * for the object kept in it (with trailing slash for the prefix's own directory), or for
     * none (null).
     */
    StoredObject createEntry(FileStatus status, boolean isPrefixEntry) {
        try {
            if (!status.isDirectory()) {
                return fromStatus(null, status);
            }
            String key = status.getPath() + (isPrefixEntry ? File.separator : "");
            return lookup(key, false);
        } catch (S3Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public StoredObject findObject(FileStatus entry, boolean isPrefixDirectory) {
        return createEntry(entry, isPrefixDirectory);
    }

    /** The object of a stat'ed file, under key (the file's path when key is null). */
    StoredObject fromStatus(String key, FileStatus status) {
        String path = status.getPath();
        return toObject(key == null ? path : key, path, status);
    }

    /** The access policy in the ACL of the file, owned by owner. */
    static AccessPolicy policyFor(String owner, FileStatus status) {
        if (status.getStat() != null && status.getStat().hasAcl()
                && status.getStat().getAcl().getEntriesCount() > 0) {
            return AclBuilder.toPolicy(status.getStat().getAcl(), owner);
        }
        AccessPolicy policy = new AccessPolicy(new Grantee(GranteeType.ID, owner), null);
        policy.addGrant(Permission.FULL_CONTROL, new Grantee(GranteeType.ID, owner));
        return policy;
    }

    private FileStatus stat(String path, boolean withAcl) throws IOException {
        try {
            return client.openVolumeWithOptions(path, !withAcl, false);
        } catch (NoSuchFileException | NotDirectoryException e) {
            return null;
        }
    }

    private StoredObject toObject(String key, String dataPath, FileStatus status) {
        ResourcePath path = new ResourcePath(bucketName, key, ResourcePath.SEPARATOR + key, validate,
                dataPath.equals(key) ? null : dataPath);
        Map<String, String> userMetadata = new HashMap<>();
        Map<String, String> encryption = new HashMap<>();
        if (status.getStat() != null) {
            for (GlobalTypes$XAttr x : status.getStat().getXattrs().getXattrsList()) {
                String name = x.getName();
                if (name.startsWith(MetadataMapper.S3_ENC_PREFIX)) {
                    encryption.put(name.substring(MetadataMapper.S3_ENC_PREFIX.length()), x.getValue().toStringUtf8());
                } else if (name.startsWith(MetadataMapper.S3_PREFIX + "x-amz-meta-")) {
                    userMetadata.put(name.substring(MetadataMapper.S3_PREFIX.length()).toLowerCase(),
                            x.getValue().toStringUtf8());
                }
            }
        }
        String retention = status.getAttribute(HeaderName.PELDAVIK_RETENTION_SYSATTR.getKey());
        if (!Strings.isNullOrEmpty(retention)) {
            userMetadata.put(ContentTypes.RETENTION_SYSATTR_KEY.get(), retention);
        }
        String etag = status.getAttribute(HeaderName.ETAG.getKey());
        if (Strings.isNullOrEmpty(etag) && !Strings.isNullOrEmpty(status.getAttribute(HeaderName.MD5_BASE64.getKey()))) {
            etag = BinaryCodec.toHex(BinaryCodec.decodeBase64(status.getAttribute(HeaderName.MD5_BASE64.getKey()))).toLowerCase();
        }
        String owner = client.getPath();
        return path.toKeyHandle().withUpdates(null, etag, owner,
                status.getAttribute(HeaderName.CONTENT_TYPE.getKey()),
                status.getAttribute(HeaderName.CONTENT_LANGUAGE.getKey()),
                status.getAttribute(HeaderName.EXPIRES.getKey()),
                status.getAttribute(HeaderName.CACHE_CONTROL.getKey()),
                status.getAttribute(HeaderName.CONTENT_DISPOSITION.getKey()),
                status.getAttribute(HeaderName.CONTENT_ENCODING.getKey()),
                status.isDirectory() ? 0 : status.getSizeInBytes(),
                StorageClass.fromString(status.getAttribute(HeaderName.STORAGE_CLASS.getKey())),
                status.getMtime() * 1000L,
                userMetadata,
                policyFor(owner, status),
                new EncryptionHeaders(encryption.isEmpty() ? ImmutableMap.of() : encryption));
    }
}

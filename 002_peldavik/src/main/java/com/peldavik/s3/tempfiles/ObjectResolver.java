/*
 * Maps files and directories of one bucket's file system onto S3 object descriptions. A key may
 * name a directory, so directory hits are resolved again through lookupWithFallback, which tries
 * the joined path first and a fallback form second. toS3Object builds the result from file info.
 * Names come from toS3Path; user and encryption metadata come from "s3."-prefixed attributes. The
 * ETag comes from stored attributes or from version and modification time, and the ACL from
 * buildAcl. lookupObject and lookupBucketRoot turn file-system exceptions into S3 error codes.
 */
package com.peldavik.s3.tempfiles;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.peldavik.client.FileInfo;
import com.peldavik.client.FileSystem;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.FileSystemException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.model.AclUtil;
import com.peldavik.s3.model.MetadataKeys;
import com.peldavik.s3.model.ObjectPath;
import com.peldavik.s3.model.S3Object;
import com.peldavik.s3.model.StorageClass;
import com.peldavik.s3.api.AclMapper;
import com.peldavik.s3.api.EncryptionMetadata;
import com.peldavik.s3.api.S3ErrorCode;
import com.peldavik.s3.api.S3Exception;
import com.peldavik.s3.api.SystemAttributes;
import com.peldavik.util.Codecs;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.Map;

/**
 * Resolves the Peldavik metadata for a given S3 object. Queries the file system
 * if a path exists as an object and converts the resulting Peldavik file info
 * into an S3 object.
 */
class ObjectResolver {

    private static final String PATH_SEPARATOR = "/";
    private static final String MULTIPART_ETAG_SUFFIX = "-1";

    private final FileSystem fileClient;
    private final String bucketName;
    private final boolean encodeNames;

    ObjectResolver(FileSystem fileClient, String bucketName, boolean encodeNames) {
        this.fileClient = fileClient;
        this.bucketName = bucketName;
        this.encodeNames = encodeNames;
    }

    /**
     * A directory hit is looked up again, so a key can still resolve to an object. A regular file
     * requested with a trailing "/" is reported as NoSuchKey.
     */
    public S3Object lookupObject(String key, boolean deleteInProgress)
            throws S3Exception {
        try {
            FileInfo info = fileClient.getFileInfo(key, true, deleteInProgress);
            // Objects can look like folders. Check if a folder should be an object.
            if (info.isDirectory()) {
                info = lookupWithFallback(key, deleteInProgress);
            } else if (key.endsWith("/")) {
                throw new S3Exception(S3ErrorCode.NoSuchKey);
            }
            return toS3Object(key, info);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.NoSuchKey, e);
        } catch (FileSystemException e) {
            throw S3Exception.fromException(e);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Transforms the file info for a file into the header information of an S3
     * object using the path name. If preferDirectory is true, an object
     * representing the directory will be returned.
     */
    public S3Object toObjectOrNull(FileInfo info, boolean preferDirectory) {
        try {
            if (!info.isDirectory()) {
                return toS3Object(null, info);
            }
            // toS3Path with a null path yields the file name plus File.separator for directories,
            // for example "photos" becomes "photos/".
            String objectName = toS3Path(null, info).toS3Object().getName();
            if (!preferDirectory) {
                // When a directory is not preferred, the separator is dropped and an object lookup
                // for "photos" is tried first. Any failure is swallowed and the directory form
                // "photos/" is tried next.
                objectName = objectName.endsWith(File.separator) ? objectName.substring(0, objectName.length() -
                        1) : objectName;
                try {
                    return toS3Object(objectName, lookupWithFallback(objectName, false));
                } catch (Throwable ignored) {

                }
            }
            if (!objectName.endsWith(File.separator)) {
                objectName += File.separator;
            }
            try {
                // If this lookup also fails, the method falls through and returns null rather than
                // throwing.
                return toS3Object(objectName, lookupWithFallback(objectName, false));
            } catch (Throwable ignored) {

            }
        } catch (RuntimeException e) {
            // Only runtime errors raised outside the two swallowing lookups reach here; they are
            // logged and rethrown wrapped.
            Logging.logError(Logging.LEVEL_WARN, this, "Failed to transform Peldavik file into a valid S3 representation.", e);
            throw new RuntimeException(e);
        }
        return null;
    }

    public S3Object lookupBucketRoot(boolean followSymlinks) throws S3Exception {
        try {
            // A null path addresses the bucket root. A missing root maps to NoSuchBucket, where
            // lookupObject would report NoSuchKey.
            return toS3Object(null, fileClient.getFileInfo(null, true, followSymlinks));
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.NoSuchBucket, e);
        } catch (FileSystemException e) {
            throw S3Exception.fromException(e);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public S3Object toS3Object(String path, FileInfo info) {
        if (info == null) {
            return null;
        }

        S3Object s3Object = toS3Path(path, info).toS3Object();

        // Both maps stay null when the file has no metadata. The object then keeps only the
        // name-derived fields from toS3Path.
        Map<String, String> metadata = null;
        Map<String, String> encryptionMetadata = null;
        if (info.hasMetadata()) {
            metadata = Maps.newHashMap();
            encryptionMetadata = Maps.newHashMap();
            Collection<String> attributeNames = info.getAttributeNames();
            for (String attributeName : attributeNames) {
                // "s3.x-amz-meta-Foo" is stored as "x-amz-meta-foo": the "s3." prefix is removed
                // and the key is lowercased.
                if (attributeName.startsWith("s3.x-amz-meta-")) {
                    metadata.put(attributeName.substring("s3.".length()).toLowerCase(), info.getAttribute(attributeName));
                } else if (attributeName.startsWith("s3.enc.")) {
                    encryptionMetadata.put(attributeName.substring("s3.enc.".length()), info.getAttribute(attributeName));
                }
            }
            String retention = info.getAttribute(MetadataKeys.PELDAVIK_RETENTION_SYSATTR.getKey());
            if (!Strings.isNullOrEmpty(retention)) {
                metadata.put(SystemAttributes.RETENTION_ATTRIBUTE.get(), retention);
            }

            try {
                String eTag = info.getAttribute(MetadataKeys.ETAG.getKey());

                // ETag order: the stored ETag first, then the base64 MD5 converted to lowercase
                // hex.
                if (Strings.isNullOrEmpty(eTag)) {
                    if (!Strings.isNullOrEmpty(info.getAttribute(MetadataKeys.MD5_BASE64.getKey()))) {
                        eTag = Codecs.toHex(Codecs.fromBase64(info.getAttribute(MetadataKeys.MD5_BASE64.getKey()))).toLowerCase();
                    }
                }
                // Last resort for non-empty files: the hex of the version and the hex of the
                // mtime, each taken as 8 big-endian bytes, then "-1" appended. An empty file with
                // no stored tag keeps a null ETag.
                if (Strings.isNullOrEmpty(eTag) && info.getSizeInBytes() > 0) {
                    String prefixEtag = Codecs.toHex(Longs.toByteArray(info.getVersion()));
                    String suffixEtag = Codecs.toHex(Longs.toByteArray(info.getMtimeSeconds()));
                    eTag = prefixEtag + suffixEtag + MULTIPART_ETAG_SUFFIX;
                }

                String ownerName = fileClient.getOwnerName();
                // Directories report size 0. Modification seconds become milliseconds, so 1700 s
                // becomes 1,700,000 ms.
                s3Object = s3Object.withDetails(path,
                        eTag,
                        ownerName,
                        info.getAttribute(MetadataKeys.CONTENT_TYPE.getKey()),
                        info.getAttribute(MetadataKeys.CONTENT_LANGUAGE.getKey()),
                        info.getAttribute(MetadataKeys.EXPIRES.getKey()),
                        info.getAttribute(MetadataKeys.CACHE_CONTROL.getKey()),
                        info.getAttribute(MetadataKeys.CONTENT_DISPOSITION.getKey()),
                        info.getAttribute(MetadataKeys.CONTENT_ENCODING.getKey()),
                        info.isDirectory() ? 0 : info.getSizeInBytes(),
                        StorageClass.fromString(info.getAttribute(MetadataKeys.STORAGE_CLASS.getKey())),
                        info.getMtimeSeconds() * 1000L,
                        metadata,
                        buildAcl(ownerName, info),
                        new EncryptionMetadata(encryptionMetadata));
            } catch (S3Exception e) {
                // This method declares no checked exceptions, so an S3Exception raised in this
                // block is rethrown unchecked.
                throw new RuntimeException(e);
            }

        }
        return s3Object;
    }

    private ObjectPath toS3Path(String path, FileInfo info) {
        String name = info.getName();
        // Directory names end with File.separator, which is how callers tell folder objects from
        // files.
        if (info.isDirectory()) {
            name += File.separator;
        }
        // A non-empty path overrides the displayed key. The last argument is always the name taken
        // from the file info.
        return new ObjectPath(
                bucketName,
                Strings.isNullOrEmpty(path) ? name : path,
                null,
                encodeNames,
                name);
    }

    /**
     * Looks up the file info for the joined path. If that path does not exist
     * and does not end with a separator, the fallback form of the path is
     * looked up instead.
     */
    private FileInfo lookupWithFallback(String path, boolean deleteInProgress)
            throws NoSuchFileException {
        String[] splitPath = FileSystem.splitPath(path);
        // A path ending in the separator is treated as a folder, both when joining and when
        // choosing whether a fallback is allowed.
        boolean createAsFolder = path.endsWith(File.separator);
        try {
            String joinedPath = ObjectListing.joinPath(splitPath, createAsFolder);
            return fileClient.getFileInfo(joinedPath, true, deleteInProgress);
        } catch (NoSuchFileException e) {
            // Folder paths get no second attempt. For other paths, a NoSuchFileException from the
            // fallback lookup propagates to the caller.
            if (createAsFolder) {
                throw e;
            }
            return fileClient.getFileInfo(ObjectListing.joinPathFallback(splitPath), true, deleteInProgress);
        }
    }

    static AclMapper buildAcl(String remoteOwner, FileInfo info) {
        // An ACL that AclUtil accepts as an access mode is mapped from mode, owner and group. Any
        // other ACL is passed through whole.
        if (AclUtil.isAccessMode(info.getAcl())) {
            return new AclMapper(info.getAccessMode(), info.getOwner(),
                    info.getGroup(), remoteOwner);
        } else {
            return new AclMapper(info.getAcl(), remoteOwner, info.getGroup());
        }
    }
}

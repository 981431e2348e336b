package com.peldavik.s3.upload;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.client.FileHandle;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$AccessControlList$Builder;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.HeaderName;
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthErrors;
import com.peldavik.s3.backend.filesystem.Hasher;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.ByteRange;
import com.peldavik.s3.request2.Permission;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Stages request data in a temporary file under UPLOAD_DIR, then commits it by linking the object
 * name to that file. Every failure path tries to remove the staged file.
 */
public class ObjectUploader {

    // Directory for temporarily staged upload data.
    public static final String UPLOAD_DIR = ".peldavik_s3_upload";

    // Prefix for the object data file.
    public static final String OBJECT_DATA_PREFIX = ".peldavik_s3_object_data";

    // Suffix marking an object whose name ends in a slash.
    public static final String SLASH_MARKER = "_peldavik_s3_slash";

    // Object data file name for an object whose name ends in a slash.
    public static final String OBJECT_DATA_SLASH_SUFFIX = OBJECT_DATA_PREFIX + SLASH_MARKER;

    /**
     * Bounds the attempts at linking the object path and at creating parent directories; when they
     * run out, SlowDown is reported. Must be positive, as createObjectPath checks.
     */
    private static final IntegerConstant COMMIT_RETRY_LIMIT =
            new IntegerConstant("peldavik.s3.upload.commit_retry_limit", 3);

    /**
     * Listing batch size used by cleanupStaleUploads.
     */
    static final IntegerConstant CLEANUP_BATCH_LIMIT =
            new IntegerConstant("peldavik.s3.upload.cleanup_batch_limit", 100);

    /**
     * Staged files whose access or change time falls within this span are kept by
     * cleanupStaleUploads.
     */
    static final TimeConstant CLEANUP_RETENTION_TIME =
            new TimeConstant("peldavik.s3.upload.cleanup_retention_time", 1L, TimeUnit.DAYS);

    private final DataSinkFactory dataSinkFactory;
    private final Md5StateFactory pathResolver;

    public ObjectUploader(DataSinkFactory dataSinkFactory, Md5StateFactory pathResolver) {
        this.dataSinkFactory = dataSinkFactory;
        this.pathResolver = pathResolver;
    }

    /**
     * Uploads data in the request body of an object or object part. The caller is
     * notified through the specified callback when the upload completes.
     *
     * @param request The authentication context.
     * @param contentMd5 The md5 digest provided with the request (may be null).
     * @param bucket The target object store.
     * @param object The object metadata.
     * @param uploadKey The key of the multi-part upload this data should be included in.
     * @param callback The callback to notify.
     */
    public void upload(AuthContext request, String contentMd5, Bucket bucket, StoredObject object,
                       String uploadKey, Callback callback) throws S3Exception {
        // Every file operation of this upload runs with the requesting principal's credentials for
        // the bucket's account.
        FileSystemClient fsClient =
                bucket.getFileSystem().withCredentials(
                        request.getPrincipal().buildCredentials(bucket.getAccountId()));
        // A multipart part is committed under the upload key instead of the object name.
        String objectKey = (uploadKey == null) ? object.getName() : uploadKey;
        // With an upload key the target counts as existing, so finalizeObject sets neither
        // retention nor ACL on the path.
        boolean objExists = uploadKey != null;
        FileHandle handle = null;
        String uploadPath = null;
        boolean triedCreateDir = false;
        try {
            // Loops until a fresh staging file is open: a name collision (EEXIST) draws a new
            // name, and a missing or inaccessible upload dir is created once before retrying.
            while (handle == null) {
                uploadPath = newTempUploadPath();
                try {
                    handle = fsClient.openFile(
                            uploadPath,
                            MetadataMapper.DEFAULT_FILE_MODE.get(), 0L,
                            192,
                            request.getContentLength());
                } catch (DispatcherException e) {
                    // Quota exhaustion maps to AccountProblem rather than InternalError.
                    if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EDQUOT) {
                        throw new S3Exception(S3ErrorCode.AccountProblem, e);
                    }
                    if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EEXIST) {
                        // Name conflict: try again.
                        continue;
                    }
                    throw new S3Exception(S3ErrorCode.InternalError, e);
                } catch (NoSuchFileException | AccessDeniedException e) {
                    // A second NoSuchFile or AccessDenied is rethrown and mapped to AccessDenied
                    // by the outer catch.
                    if (!triedCreateDir) {
                        // try once more to create the upload dir
                        createUploadDir(fsClient);
                        triedCreateDir = true;
                        continue;
                    }
                    throw e;
                }
            }
        } catch (DispatcherException e) {
            throw S3Exception.fromDispatcherException(e);
        } catch (NoSuchFileException | AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        String finalUploadPath = uploadPath;
        // With a zero-length body no chunks arrive, so the object is committed at once with the
        // empty-body etag. A supplied contentMd5 must then equal EMPTY_ETAG.
        if (request.getContentLength() == 0L) {
            // Empty body: commit the object without a data upload.
            try {
                handle.close();
            } catch (Throwable e2) {
                // Ignore.
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "File %s could not be closed because %s", finalUploadPath, e2);
            }
            try {
                finalizeObject(object, fsClient, finalUploadPath, objectKey,
                        contentMd5, StoredObject.EMPTY_ETAG, objExists);
                callback.onComplete();
            } catch (RuntimeException e) {
                deleteQuietly(fsClient, finalUploadPath);
                throw new S3Exception(S3ErrorCode.InternalError, e);
            } catch (S3Exception e) {
                deleteQuietly(fsClient, finalUploadPath);
                throw e;
            }
            return;
        }

        // Sized by the declared content length; its digest becomes the etag in
        // UploadCompletionCallback.
        Hasher md5State = pathResolver.createMd5State(request.getContentLength());
        DataSink sink = dataSinkFactory.create(handle, request.getContentLength());
        // On failure, the callback terminates the md5 state machine
        // and deletes the temporary file.
        Callback uploadCompletedCallback =
                new UploadCompletionCallback(
                        this, md5State, object, fsClient, finalUploadPath, objectKey, contentMd5,
                        objExists, callback);
        // Completion or failure of the transfer is reported through uploadCompletedCallback, which
        // finalizes or cleans up. An exception thrown here means the transfer never started, so
        // cleanup happens inline.
        try {
            new ChunkedUploader(
                    request, request.getBody(), sink, md5State, uploadCompletedCallback);
        } catch (S3Exception | IOException | IllegalArgumentException e) {
            // Abort upload.
            try {
                // Failures to close the file or end the digest are only logged, so deletion still
                // runs and the original error is the one reported.
                handle.close();
            } catch (Throwable e2) {
                // Ignore.
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "File %s could not be closed because %s", finalUploadPath, e2);
            }
            try {
                md5State.close();
            } catch (Throwable e2) {
                // Ignore.
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "MD5 state machine could not be terminated because %s", e2);
            }
            deleteQuietly(fsClient, uploadPath);

            // S3 errors keep their code; any other failure becomes InternalError.
            if (e instanceof S3Exception) {
                throw (S3Exception) e;
            }
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Copies a complete object or an object range by creating a new object. Data is
     * copied to a temporary file which is then finalized to the destination object.
     *
     * @param bucket The source bucket.
     * @param object The source object metadata.
     * @param targetBucket The destination bucket.
     * @param targetObject The destination object metadata.
     * @param sourceRange An optional byte range to copy from.
     */
    public static void copyObject(Bucket bucket, StoredObject object,
                                  Bucket targetBucket, StoredObject targetObject,
                                  ByteRange sourceRange) throws S3Exception {
        // The target metadata becomes the staged file's attributes when the data is written.
        Map<String, String> attr = MetadataMapper.toHeaders(targetObject);
        String uploadPath = null;
        try {
            boolean finished = false;
            boolean triedCreateDir = false;
            // A DispatcherException with EEXIST is taken as a name collision and a new name is drawn,
            // any other one is mapped to an S3 error. The
            // first AccessDenied triggers one attempt to create the upload dir; any other S3 error
            // propagates.
            while (!finished) {
                uploadPath = newTempUploadPath();
                try {
                    ObjectWriter.writeData(
                            targetBucket.getFileSystem(),
                            InputStreamSupplier.forObject(bucket.getFileSystem(), object, sourceRange),
                            uploadPath, attr,
                            sourceRange == null ? object.getSize() : sourceRange.getLength(object.getSize()));
                    finished = true;
                } catch (DispatcherException e) {
                    // Name conflict: try again.
                    if (e.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_EEXIST) {
                        throw S3Exception.fromDispatcherException(e);
                    }
                } catch (S3Exception e) {
                    if (!triedCreateDir && (e.getErrorCode() == S3ErrorCode.AccessDenied)) {
                        createUploadDir(targetBucket.getFileSystem());
                        triedCreateDir = true;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            deleteQuietly(targetBucket.getFileSystem(), uploadPath);
            // Authentication errors map to SignatureDoesNotMatch.
            if (e instanceof AuthErrors) {
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch, e);
            }
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        try {
            // No digest is supplied, so no digest check runs; the etag comes from targetObject.
            finalizeObject(targetObject, targetBucket.getFileSystem(), uploadPath, targetObject.getName(),
                    null, targetObject.getEtag(), false);
        } catch (S3Exception e) {
            deleteQuietly(targetBucket.getFileSystem(), uploadPath);
            throw e;
        }
    }

    /**
     * Takes a temporary uploaded object file and commits it as a permanent object
     *
     * @param object The object to finalize.
     * @param fsClient A file system client on the bucket.
     * @param uploadPath The path to the temporarily created file.
     * @param objectName The object name, which may be different from `object`'s name.
     * @param contentMd5 A provided md5 digest of the object data (may be null).
     * @param etag The generated etag.
     * @param objExists `true` if the object already exists; then neither the retention
     *                  nor the ACL is set on the object path.
     */
    static void finalizeObject(StoredObject object, FileSystemClient fsClient,
                               String uploadPath, String objectName,
                               String contentMd5, String etag, boolean objExists)
            throws S3Exception {
        // Checked before any file is changed, so a mismatch leaves the staged file for the caller
        // to delete.
        if (!Strings.isNullOrEmpty(contentMd5) && !contentMd5.equals(etag)) {
            throw new S3Exception(S3ErrorCode.BadDigest);
        }
        try {
            // The etag is set before the headers are written, so the stored attributes include it.
            object.setEtag(etag);
            fsClient.setAttributes(uploadPath, MetadataMapper.toHeaders(object));

            // Adds FULL_CONTROL for the writing client's path only when no FULL_CONTROL grant
            // exists yet.
            if (!object.getAccessPolicy().hasGrant(Permission.FULL_CONTROL)) {
                object.getAccessPolicy().addGrant(Permission.FULL_CONTROL,
                        new Grantee(GranteeType.ID, fsClient.getPath()));
            }

            // When the writer owns the object, only the all-users full-control entry is stripped
            // from the file ACL. Otherwise the object's policy goes onto the file, and later onto
            // the object path too.
            boolean objMine = object.getAccessPolicy().isOwner(fsClient.getPath());
            if (objMine) {
                // Remove full control for all users from the file's ACL.
                GlobalTypes$AccessControlList$Builder acl =
                        fsClient.getAcl(uploadPath).toBuilder();
                if (AclUtils.removeAllUsersFullControl(acl)) {
                    fsClient.setAcl(uploadPath, acl.build());
                }
            } else {
                ObjectWriter.writeAcl(
                        fsClient, uploadPath, object.getAccessPolicy(), ObjectType.REGULAR);
            }

            // If the object name ends in '/', the object is stored in a data file
            // with the slash marker suffix.
            if (objectName.endsWith(File.separator)) {
                // The name becomes its parts plus OBJECT_DATA_SLASH_SUFFIX; with '/' as separator,
                // parts {"a","b"} give "a/b/.peldavik_s3_object_data_peldavik_s3_slash".
                objectName = objectKeyPath(FileSystemClient.splitPath(objectName), true);
            }

            // Retention is applied only to a new object. The path ACL is applied only when the
            // object is new and not owned by the writer.
            createObjectPath(
                    object, fsClient, uploadPath, objectName, !objExists,
                    (objExists || objMine) ? null : object.getAccessPolicy());
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (DispatcherException e) {
            throw S3Exception.fromDispatcherException(e);
        } catch (IllegalStateException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    @SneakyThrows
    private static void createObjectPath(StoredObject object,
            FileSystemClient fsClient,
            String uploadPath,
            String objectName,
            boolean applyRetention,
            AccessPolicy acl)
            throws S3Exception, DispatcherException {
        // Link the object name to the uploaded data file, creating parent
        // directories as needed.
        Preconditions.checkArgument(COMMIT_RETRY_LIMIT.get() > 0);

        String[] parts = FileSystemClient.splitPath(objectName);
        // Each attempt links the object name to the staged file. A missing or non-directory parent
        // leads to creating the parents and retrying. EISDIR means the name is a directory, so the
        // data is linked to the key path inside it.
        for (int attempt = 0; attempt < COMMIT_RETRY_LIMIT.get(); ++attempt) {
            try {
                fsClient.createSymlink(uploadPath, objectName);

                if (acl != null) {
                    ObjectWriter.applyAcl(fsClient, objectName, acl);
                }
                break;
            } catch (NoSuchFileException | NotDirectoryException e) {
                // A missing parent implies the name has at least one directory component.
                assert(parts.length > 1);
                // Create parent virtual directories along the path.
                createParentDirs(fsClient, Arrays.copyOfRange(parts, 0,
                        parts.length - 1), acl);
            } catch (DispatcherException e) {
                if (e.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_EISDIR) {
                    throw e;
                }
                try {
                    // The path is a directory: store the object data in a data file inside it.
                    String dataPath = objectKeyPath(parts, object.hasTrailingSlash());
                    fsClient.createSymlink(uploadPath, dataPath);
                    // Reassigned so the retention below goes to the data link inside the
                    // directory.
                    objectName = dataPath;
                    if (acl != null) {
                        ObjectWriter.applyAcl(fsClient, objectName, acl);
                    }
                    break;
                } catch (NoSuchFileException e2) {
                    /* Ignore */
                }
            }
            // Reached only after a failed attempt; failing the last attempt raises SlowDown.
            if (attempt + 1 < COMMIT_RETRY_LIMIT.get()) {
                continue;
            }
            throw new S3Exception(S3ErrorCode.SlowDown);
        }
        if (acl != null) {
            ObjectWriter.grantSearch(fsClient, objectName, acl);
        }

        // Apply the object's retention setting to the object path.
        if (applyRetention && !Strings.isNullOrEmpty(object.getRetention())) {
            fsClient.setXattr(objectName,
                    HeaderName.PELDAVIK_RETENTION_SYSATTR.getKey(),
                    object.getRetention(), null);
        }
    }

    /**
     * Walks from the deepest prefix upward until one exists or can be created, then creates the
     * deeper ones downward. With parts {"a","b","c"} and only "a" present, "a/b/c" and "a/b" fail,
     * "a" succeeds, then "a/b" and "a/b/c" are created.
     */
    private static void createParentDirs(FileSystemClient fsClient, String[] parts,
            AccessPolicy acl)
            throws DispatcherException, S3Exception, IOException {
        for (int attempt = 0; attempt < COMMIT_RETRY_LIMIT.get(); ++attempt) {
            try {
                int index = parts.length;
                while (!tryCreateDir(fsClient,
                                Arrays.copyOfRange(parts, 0, index), acl)) {
                    --index;
                    assert(index >= 0);
                }
                // Create the remaining directories along the path.
                for (++index; index <= parts.length; ++index) {
                    // This is the same call tryCreateDir uses to create a directory.
                    fsClient.updateXattrs(
                            joinPath(parts, index).toString(),
                            MetadataMapper.DEFAULT_DIRECTORY_MODE.get(), null);
                }
                return;
            } catch (NoSuchFileException e) {
                // retry..
            } catch (FileAlreadyExistsException e) {
                // someone else created the file, that's ok
            }
        }
        throw new S3Exception(S3ErrorCode.SlowDown);
    }

    /**
     * Returns false only when the parent is missing. An existing directory gets the ACL only if
     * applyAclIfVirtual applies it; otherwise acl is cleared. An existing file in its place is
     * converted into a directory that keeps the file's data.
     */
    private static boolean tryCreateDir(FileSystemClient fsClient, String[] parts,
            AccessPolicy acl) throws DispatcherException, IOException {
        // Try creating a directory.
        String dirPath = String.join(File.separator, parts);
        try {
            fsClient.updateXattrs(dirPath,
                    MetadataMapper.DEFAULT_DIRECTORY_MODE.get(), null);
            // else: creation successful, done.
        } catch (NoSuchFileException e) {
            return false;
        } catch (FileAlreadyExistsException e) {
            // File already exists. Check what type it is.
            FileStatus status =
                    fsClient.openVolumeWithOptions(dirPath, false, true);
            if (status.isDirectory()) {
                if (acl != null
                        && ObjectWriter.applyAclIfVirtual(fsClient, status, dirPath, acl)) {
                    // Skip this directory when applying the ACL below.
                    parts = Arrays.copyOfRange(parts, 0, parts.length - 1);
                } else {
                    acl = null;
                }
            } else {
                // File in place of directory. Convert to object directory.
                swapObjectData(fsClient, parts,
                        CpuTopologyProvider.policyFor(fsClient.getPath(), status));
            }
        }
        if (acl != null) {
            ObjectWriter.applyDirectoryAcl(fsClient, parts, acl);
        }
        return true;
    }

    /**
     * Turns the object file at dirPath into a directory without losing its data. With parts
     * {"a","b"} the data is linked at "a/.peldavik_s3_object_datab" before "a/b" becomes a
     * directory, then linked again at "a/b/.peldavik_s3_object_data".
     */
    @SneakyThrows
    private static void swapObjectData(FileSystemClient fsClient,
                                       String[] parts, AccessPolicy acl) {
        String dirPath = String.join(File.separator, parts);
        // Link data file to the object data path.
        String dataPath = objectDataPath(parts);
        String objectPath = objectKeyPath(parts, false);
        try {
            fsClient.createSymlink(dirPath, dataPath);
            fsClient.updateXattrs(dirPath,
                    MetadataMapper.DEFAULT_DIRECTORY_MODE.get(), null);
            ObjectWriter.applyConvertedAcl(fsClient, dirPath, acl);
            // Link object path to data file.
            fsClient.createSymlink(dataPath, objectPath);
        } catch (DispatcherException e) {
            // EISDIR fails this check with IllegalStateException; any other error is rethrown.
            Preconditions.checkState(
                    e.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_EISDIR);
            throw e;
        }
    }

    /**
     * Uploads a part of a multi-part upload.
     *
     * @param accountId The account ID used to build the credentials.
     * @param fsClient A volume-level client.
     * @param grantee The principal whose credentials are used.
     * @param uploadAttr The object to attach the uploaded data to.
     * @param eTag The etag of the uploaded data.
     * @param data The data supplier.
     * @param uploadKey The upload key.
     * @param dataLength The length of the uploaded data.
     */
    public void uploadPart(
            String accountId, FileSystemClient fsClient, S3Principal grantee,
            StoredObject uploadAttr, String eTag, InputStreamSupplier data,
            String uploadKey, long dataLength) throws S3Exception {
        // Upload data to the multi-part object.
        FileSystemClient fsClient_ =
                fsClient.withCredentials(grantee.buildCredentials(accountId));
        Map<String, String> attr = MetadataMapper.toHeaders(uploadAttr);
        // The etag is stored with the part's attributes and passed to finalizeObject as well.
        attr.put(HeaderName.ETAG.getKey(), eTag);

        String uploadPath = null;
        try {
            boolean finished = false;
            boolean triedCreateDir = false;
            // Same retry rules as copyObject: a collision draws a new name, and the first
            // AccessDenied creates the upload dir once.
            while (!finished) {
                uploadPath = newTempUploadPath();
                try {
                    ObjectWriter.writeData(fsClient_, data, uploadPath, attr, dataLength);
                    finished = true;
                } catch (DispatcherException e) {
                    if (e.getPosixError() != RPC$POSIXErrno.POSIX_ERROR_EEXIST) {
                        throw S3Exception.fromDispatcherException(e);
                    }
                    // rare collision of pseudo-random file names: regenerate
                } catch (S3Exception e) {
                    if (!triedCreateDir && (e.getErrorCode() == S3ErrorCode.AccessDenied)) {
                        createUploadDir(fsClient_);
                        triedCreateDir = true;
                    } else {
                        throw e;
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            deleteQuietly(fsClient_, uploadPath);
            if (e instanceof AuthErrors) {
                throw new S3Exception(S3ErrorCode.SignatureDoesNotMatch, e);
            }
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }

        try {
            // Committed under the upload key with no digest check, and objExists false, so the
            // rules for a new object apply.
            finalizeObject(uploadAttr, fsClient_, uploadPath, uploadKey, null,
                    eTag, false);
        } catch (S3Exception e) {
            deleteQuietly(fsClient_, uploadPath);
            throw e;
        }
    }

    /**
     * Removes staged files older than the retention time. Stops at the first entry whose access or
     * change time is still within it, so later entries wait for another pass.
     */
    public void cleanupStaleUploads(FileSystemClient fsClient) {
        try {
            Iterator<FileStatus> uploads = fsClient.listDirectory(UPLOAD_DIR, null,
                    null, CLEANUP_BATCH_LIMIT.get(), false, false);

            long nowInS = TimeSync.getMillisFromMicros();
            while (uploads.hasNext()) {
                FileStatus cur = uploads.next();
                // Stop at the first upload that is still within the retention time.
                if (CLEANUP_RETENTION_TIME.getInS() > nowInS - cur.getAtime()) {
                    break;
                }

                if (CLEANUP_RETENTION_TIME.getInS() > nowInS - cur.getCtime()) {
                    break;
                }

                assert (cur.getPath().startsWith(UPLOAD_DIR));
                try {
                    String path = cur.getPath();
                    fsClient.removeFile(path);
                } catch (NoSuchFileException e) {
                    /* Ignore, already removed */
                }
            }
        } catch (NoSuchFileException e) {
            // Ignore; there is no upload directory to clean up.
        } catch (Throwable e) {
            // Any other failure is only logged; cleanup never throws.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Cleaning S3 uploads failed: %s", e);
        }
    }

    /**
     * The name is the upload dir plus the microsecond time with a random int appended without a
     * separator; time 12345 and random 678 give ".peldavik_s3_upload/12345678". Collisions are
     * possible, and callers retry on EEXIST.
     */
    static String newTempUploadPath() {
        return UPLOAD_DIR + File.separator +
                TimeSync.getMicros() + Math.abs(ThreadLocalRandom.current().nextInt());
    }

    /**
     * Creates a directory where data can be temporarily staged.
     *
     * @param fsClient A file system client on the bucket.
     * @throws S3Exception2 if the directory cannot be created or accessed.
     */
    public static void createUploadDir(FileSystemClient fsClient)
            throws S3Exception {
        try {
            // The ACL is set only when this call created the directory; an existing one is left as
            // is.
            fsClient.updateXattrs(UPLOAD_DIR,
                    MetadataMapper.DEFAULT_DIRECTORY_MODE.get(), null);
            fsClient.setAcl(UPLOAD_DIR, AclUtils.defaultFolderAcl);
        } catch (FileAlreadyExistsException e) {
            // already created
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (DispatcherException e) {
            // ENOENT and EACCES map to AccessDenied, EDQUOT to AccountProblem, and anything else
            // to InternalError.
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                throw new S3Exception(S3ErrorCode.AccessDenied, e);
            }
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EDQUOT) {
                throw new S3Exception(S3ErrorCode.AccountProblem, e);
            }
            if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EACCES) {
                throw new S3Exception(S3ErrorCode.AccessDenied, e);
            }
            throw new S3Exception(S3ErrorCode.InternalError, new Exception(
                    "Temporary upload directory could not be accessed: " + e));
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError, new Exception(
                    "Temporary upload directory could not be accessed: " + e));
        }
    }

    static void deleteQuietly(FileSystemClient fsClient, String uploadPath) {
        // A null or empty path means nothing was staged. Removal errors are swallowed so cleanup
        // never masks the original failure.
        if (Strings.isNullOrEmpty(uploadPath)) {
            return;
        }
        try {
            fsClient.removeFile(uploadPath);
        } catch (Throwable e) {
            // best effort
        }
    }

    /**
     * Returns the path suffix for an object data file, based on the
     * specified path parts. The object data file is used to store
     * object data in a virtual directory.
     *
     * @param parts The path components.
     * @return The path for the object data file.
     */
    static String objectDataPath(String[] parts) {
        // Requires at least one part; {"a","b"} gives "a/.peldavik_s3_object_datab".
        StringJoiner pathWriter = joinPath(parts, parts.length - 1);
        pathWriter.add(OBJECT_DATA_PREFIX + parts[parts.length - 1]);
        return pathWriter.toString();
    }

    /**
     * Returns the path for an object content file, based on the
     * specified path parts. The object content file is used to store
     * object data.
     *
     * @param parts The path components.
     * @param directory `true` if the object name ends in a slash ('/')
     * @return The path for the object content file.
     */
    static String objectKeyPath(String[] parts, boolean directory) {
        // {"a","b"} gives "a/b/.peldavik_s3_object_data", or
        // "a/b/.peldavik_s3_object_data_peldavik_s3_slash" when directory is true.
        StringJoiner pathWriter = joinPath(parts, parts.length);
        if (directory) {
            pathWriter.add(OBJECT_DATA_SLASH_SUFFIX);
        } else {
            pathWriter.add(OBJECT_DATA_PREFIX);
        }
        return pathWriter.toString();
    }

    /**
     * Joins the first numParts parts; a numParts of 0 gives an empty string.
     */
    static StringJoiner joinPath(String[] parts, int numParts) {
        assert (numParts <= parts.length);
        StringJoiner pathWriter = new StringJoiner(File.separator);
        for (int i = 0;i < numParts; ++i) {
            pathWriter.add(parts[i]);
        }
        return pathWriter;
    }
}

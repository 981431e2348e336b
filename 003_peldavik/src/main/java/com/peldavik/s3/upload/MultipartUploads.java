/*
 * Keeps pending multipart uploads as directories in the bucket's file system: the root
 * MULTIPART_DIR holds one directory per object key, with separators replaced by '_', and each of
 * those holds one entry per upload, found by its id. createUpload builds this layout on demand,
 * getUpload opens one upload by key and id, and listUploads walks both levels to page through
 * uploads in key then upload-number order. The static helpers map keys to paths, create the root,
 * and clear root entries whose timestamps have all aged past the retention time. File system
 * errors are mapped to S3Exception codes, chiefly AccessDenied, NoSuchUpload and InternalError.
 */
package com.peldavik.s3.upload;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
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
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.request2.Permission;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/** Stores all pending multipart upload requests on directory level. */
public class MultipartUploads {

  /**
   * Bucket whose file system holds the upload directories and whose owner id gets full control on
   * new uploads.
   */
  private final Bucket client;
  /**
   * Root directory under which all per-key upload directories live.
   */
  public static final String MULTIPART_DIR = ".peldavik.s3.multipart";

  public MultipartUploads(Bucket client) {
    this.client = client;
  }

  Bucket getClient() {
    return client;
  }

  /**
   * Makes sure the key's directory exists, then creates an upload directory from the current
   * microsecond time, retrying on collision, and sets its ACL.
   */
  MultipartUpload createUpload(StoredObject object)
      throws S3Exception {
    try {
      String dir = uploadDirFor(object.getName());
      try {
        // Opening the key directory serves only as an existence test; NoSuchFileException leads to
        // creating the root and then the key directory.
        client.getFileSystem().openVolumeWithOptions(dir, false, false);
      } catch (NoSuchFileException e) {
        // make sure the root upload dir exists
        ensureTempDir(client.getFileSystem());
        // create the upload dir for the current object
        try {
          // A concurrent request may create the same directory first; the resulting
          // FileAlreadyExistsException is ignored because the directory exists either way.
          client.getFileSystem().updateXattrs(dir,
              MetadataMapper.DEFAULT_DIRECTORY_MODE.get(), null);
        } catch (FileAlreadyExistsException existing) {
          // no problem, we just want to have a directory
        }
      }
      // Two uploads for the same key in the same microsecond collide; the loser sleeps 1 ms and
      // tries again, so the loop ends once a timestamp is free.
      while (true) {
        try {
          MultipartUpload newUpload =
              new MultipartUpload(this, TimeSync.getMicros(), object);
          // Creating the directory together with the upload's metadata is what claims the id;
          // FileAlreadyExistsException here means the id is held already.
          client.getFileSystem().updateXattrs(newUpload.getPath(),
              MetadataMapper.DEFAULT_DIRECTORY_MODE.get(),
              newUpload.toMetadata());

          // add full permission for bucket owner
          if (!object.getPermissions().hasGrant(Permission.FULL_CONTROL)) {
            // This changes the caller's StoredObject, so the added owner grant stays on that
            // object after the method returns.
            object.getPermissions().addGrant(Permission.FULL_CONTROL,
                new Grantee(GranteeType.ID, client.getOwnerId()));
          }

          // If the bucket owner does not own the object, the object's full ACL is written;
          // otherwise the directory keeps its ACL, minus any all-users full-control grant, and
          // setAcl runs only when such a grant was removed.
          if (!object.getPermissions().isOwner(client.getOwnerId())) {
            ObjectWriter.writeAcl(client.getFileSystem(), newUpload.getPath(),
                object.getPermissions(), ObjectType.FOLDER);
          } else {
            GlobalTypes$AccessControlList$Builder b = client.getFileSystem()
                .getAcl(newUpload.getPath()).toBuilder();
            if (AclUtils.removeAllUsersFullControl(b)) {
              client.getFileSystem().setAcl(newUpload.getPath(), b.build());
            }
          }
          return newUpload;
        } catch (FileAlreadyExistsException conflict) {
          // the upload id is already taken, retry with a new timestamp
          Thread.sleep(1);
        }
      }
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (IOException | IllegalArgumentException | IllegalStateException
        | InterruptedException e) {
      // An interrupt during the retry sleep becomes InternalError, like I/O failures and illegal
      // arguments or state.
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }

  MultipartUpload getUpload(ResourcePath target, String uploadId)
      throws S3Exception {
    // Null, empty, '.', '..' and ids with a separator are rejected as NoSuchUpload before the file
    // system is touched, so an id can only name one entry inside the key's directory.
    if (!isSinglePathComponent(uploadId)) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload);
    }
    try {
      // A missing upload directory maps to NoSuchUpload and a denied open to AccessDenied.
      return new MultipartUpload(this,
          client.getFileSystem().openVolumeWithOptions(uploadFilePath(
              target.toKeyHandle().getName(), uploadId), false, false));
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (NoSuchFileException e) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload, e);
    } catch (IOException | IllegalStateException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }

  /**
   * Returns at most limit uploads sorted by key then upload number, resuming after the key marker
   * and, on that key, after the upload-id marker; key directories that fail to list are skipped
   * with a log line.
   */
  Iterator listUploads(String targetPrefix, String targetMarker,
      String uploadIdMarker, int limit) throws S3Exception {
    final Iterator infoIter;
    String marker =
        Strings.isNullOrEmpty(targetMarker) ? null : trimKey(targetMarker);
    try {
      // Asks the root for limit + 1 entries from the marker's directory name on; a missing root
      // means no upload was ever started, giving an empty result.
      infoIter = client.getFileSystem().listDirectory(MULTIPART_DIR,
          null, marker, limit + 1, true, false);
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (NoSuchFileException e) {
      return Collections.emptyIterator();
    } catch (IOException | IllegalArgumentException | IllegalStateException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }

    List<MultipartUpload> uploads = Lists.newArrayList();
    // A null prefix becomes empty, which every name starts with; the prefix is escaped like
    // directory names so the two compare directly.
    targetPrefix = escapeKey(targetPrefix == null ? "" : targetPrefix);
    try {
      // Reaching limit stops both loops, so later key directories are not read.
      while (uploads.size() < limit && infoIter.hasNext()) {
        FileStatus status = (FileStatus) infoIter.next();
        try {
          // Skips plain files, keys outside the prefix and keys that sort before the escaped
          // marker; marker 'b' skips directory 'a' but not 'b' or 'c'.
          if (status.isDirectory() == false
              || status.getName().startsWith(targetPrefix) == false
              || (Strings.isNullOrEmpty(targetMarker) == false && status
                  .getName().compareTo(escapeKey(targetMarker)) < 0)) {
            continue;
          }
          String uploadsIdMarker = null;
          // The upload-id marker is used only on the marker key itself; later keys are listed from
          // their first upload.
          if (Strings.isNullOrEmpty(targetMarker) == false
              && status.getName().equals(escapeKey(targetMarker))
              && Strings.isNullOrEmpty(uploadIdMarker) == false) {
            uploadsIdMarker = trimKey(uploadIdMarker);
          }
          // Each key's listing asks for the room left on the page plus one; with limit 10 and 7
          // collected it asks for 4.
          Iterator uploadsIter =
              client.getFileSystem().listDirectory(MULTIPART_DIR + File.separator
                  + status.getName(), null, uploadsIdMarker, limit + 1
                  - uploads.size(), true, false);
          FileStatus uploadInfo;
          while (uploads.size() < limit && uploadsIter.hasNext()
              && (uploadInfo = (FileStatus) uploadsIter.next()) != null) {
            // only add the upload if its bigger than the uploadMarker
            MultipartUpload upload = new MultipartUpload(this, uploadInfo);
            // On the marker key, ids at or below the upload id marker (all, without one) were
            // already returned, so the listing resumes after them.
            if (upload.getDestination().toKeyHandle().getName()
                .equals(targetMarker)
                && (Strings.isNullOrEmpty(uploadIdMarker) || upload.getId().compareTo(uploadIdMarker) <= 0)) {
              continue;
            }
            uploads.add(upload);
          }
        } catch (S3Exception | IOException | IllegalStateException
            | IllegalArgumentException e) {
          // A failing key directory only loses its own uploads; the rest of the page is still
          // built.
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "Skipping multipart upload '%s'.", status.getName());
        }
      }
    } catch (Throwable e) {
      // Any other failure during the walk, unchecked ones included, becomes InternalError.
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
    // The page is ordered by UploadComparator: destination key first, then upload number.
    Collections.sort(uploads, UploadComparator.INSTANCE);
    return uploads.listIterator();
  }

  /**
   * With '/' as File.separator, key 'a/b' and id '42' give '.peldavik.s3.multipart/a_b/42'.
   */
  static String uploadFilePath(String key, String uploadId) {
    return uploadDirFor(key) + File.separator + uploadId;
  }

  private static boolean isSinglePathComponent(String name) {
    return name != null && !name.isEmpty()
        && !name.contains(File.separator) && !name.contains("/")
        && !name.equals(".") && !name.equals("..");
  }

  private static String uploadDirFor(String key) {
    return MULTIPART_DIR + File.separator + trimKey(key);
  }

  private static String trimKey(String key) {
    // Strips trailing File.pathSeparator characters before escaping.
    while (key.endsWith(File.pathSeparator)) {
      key = key.substring(0, key.length() - 1);
    }
    return escapeKey(key);
  }

  private static String escapeKey(String key){
    // Each File.separator becomes '_', so 'x/y/z' maps to the single directory name 'x_y_z'.
    return key.replace(Matcher.quoteReplacement(File.separator), "_");
  }

  /** Creates the temporary upload directory if it does not exist. */
  public static void ensureTempDir(FileSystemClient client) throws S3Exception {
    try {
      // If the root already exists, FileAlreadyExistsException also skips setting the default
      // folder ACL.
      client.updateXattrs(MULTIPART_DIR,
          MetadataMapper.DEFAULT_DIRECTORY_MODE.get(), null);
      client.setAcl(MULTIPART_DIR, AclUtils.defaultFolderAcl);
    } catch (FileAlreadyExistsException exists) {
      // nothing to do
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (DispatcherException e) {
      // Dispatcher errors are mapped by POSIX errno: ENOENT and EACCES to AccessDenied, EDQUOT to
      // AccountProblem, anything else to InternalError with the cause folded into the message.
      if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
        throw new S3Exception(S3ErrorCode.AccessDenied, e);
      } else if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EDQUOT) {
        throw new S3Exception(S3ErrorCode.AccountProblem, e);
      } else if (e.getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EACCES) {
        throw new S3Exception(S3ErrorCode.AccessDenied, e);
      } else {
        throw new S3Exception(S3ErrorCode.InternalError, new Exception(
            "Temporary upload directory could not be accessed: " + e));
      }
    } catch (Throwable e) {
      throw new S3Exception(S3ErrorCode.InternalError, new Exception(
          "Temporary upload directory could not be accessed: " + e));
    }
  }

  /**
   * Caps the root entries examined per cleanup call, 1000 by default; later entries wait for
   * further calls.
   */
  private static final IntegerConstant CLEANUP_BATCH_LIMIT =
      new IntegerConstant("peldavik.s3.multipart.cleanup_batch_limit", 1000);

  /** Uploads older than this are removed. */
  private static final TimeConstant CLEANUP_RETENTION_TIME =
      new TimeConstant("peldavik.s3.multipart.cleanup_retention_time", 24, TimeUnit.HOURS);

  /**
   * Incrementally removes all multipart upload components from
   * the storage system that have exceeded their {@link #CLEANUP_RETENTION_TIME}.
   * */
  public static void cleanupStaleUploads(FileSystemClient client) {
    try {
      long now = TimeSync.getMillisFromMicros();
      // Each call lists from the start of the root, with no marker, up to the batch limit.
      for (Iterator iter = client.listDirectory(MULTIPART_DIR,
              null, null, CLEANUP_BATCH_LIMIT.get(), false, false);
           iter.hasNext(); ) {
        FileStatus fs = (FileStatus) iter.next();
        assert(fs.isDirectory());
        assert(fs.getPath().startsWith(MULTIPART_DIR));

        // An entry is skipped while any of its modification, change or access times is within
        // CLEANUP_RETENTION_TIME; only entries with all three older reach removeXattrs.
        if (now - fs.getMtime() < CLEANUP_RETENTION_TIME.getInS()) {
          continue;
        } else if (now - fs.getCtime() < CLEANUP_RETENTION_TIME.getInS()) {
          continue;
        } else if (now - fs.getAtime() < CLEANUP_RETENTION_TIME.getInS()) {
          continue;
        }

        try {
          // Non-empty or vanished entries are ignored so one entry cannot stop the batch; an
          // IOException from the listing ends the run silently.
          client.removeXattrs(fs.getPath());
        } catch (DirectoryNotEmptyException | NoSuchFileException inconsistentCache) {
          // ignore
        }
      }
    } catch(IOException e) {
      // ignore
    }
  }
}

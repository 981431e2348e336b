/*
 * Represents one multipart upload, identified by its number and tied to a destination path and a
 * stored entry. It is either created new or revived from an upload directory whose name is the
 * number and whose attributes hold the destination and an optional retention value. Parts live as
 * files under getPath(), named by zero-padded part number. listParts and complete read them
 * through the bucket's file system, complete checks each requested part's ETag before streaming
 * all parts to an uploader, and deleteParts removes them. toMetadata writes the attributes that
 * the reviving constructor reads back.
 */
package com.peldavik.s3.upload;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.peldavik.client.FileStatus;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.acl.HeaderName;
import com.peldavik.s3.acl.MetadataMapper;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.request2.CompletedPart;
import com.peldavik.s3.request2.MultipartRequest;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.util.BinaryCodec;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipartUpload {

   /**
    * When true, complete() builds no combined ETag and passes a null etag to the uploader.
    */
   private static final BooleanConstant THROUGH_MD5  = new BooleanConstant(
         "peldavik.s3.multipart.throughMd5", false);
   private static final StringConstant  UPLOAD_PREFIX  = new StringConstant(
         "peldavik.s3.multipart.upload_prefix", "multipart-upload-");
   /**
    * Joins the combined MD5 and the part count in the final ETag, and marks part ETags that
    * already carry a count.
    */
   static final String PART_SEPARATOR = "-";

   private final MultipartUploads       store;
   private final StoredObject        entry;
   private final long                   uploadNumber;
   private final ResourcePath           destination;

   /**
    * Constructor for a new multipart upload
    *
    * @param uploadNumber
    *           the number of this upload
    * @param entry
    *           reflects the bucket entry of an active upload
    */
   MultipartUpload(MultipartUploads store, long uploadNumber, StoredObject entry) {
      this.store = store;
      this.uploadNumber = uploadNumber;
      this.entry = entry;
      this.destination = entry.getInfo();
   }

   /**
    * Reviving existing multipart upload directory
    */
   MultipartUpload(MultipartUploads store, FileStatus dir) throws S3Exception {
      this.store = store;
      // A revivable upload must be a directory with metadata; anything else is reported as
      // NoSuchUpload.
      if (!dir.isDirectory() || !dir.hasMetadata()) {
         throw new S3Exception(S3ErrorCode.NoSuchUpload);
      }

      try {
         // The directory name is the upload number, so a padded name such as 0000000000000000042
         // parses to 42, while a non-numeric name means NoSuchUpload.
         this.uploadNumber = Long.parseLong(dir.getName());
      } catch (NumberFormatException ex) {
         throw new S3Exception(S3ErrorCode.NoSuchUpload);
      }

      String path = dir.getAttribute("s3.multipart.destination-path");
      if (Strings.isNullOrEmpty(path)) {
         throw new S3Exception(S3ErrorCode.NoSuchUpload);
      }

      this.destination = new ResourcePath(path, null);
      // Revived uploads build their entry from the directory status with a factory named by the
      // upload prefix plus the padded id.
      this.entry = new CpuTopologyProvider(store.getClient().getFileSystem(), UPLOAD_PREFIX.get() + getId(), false)
            .fromStatus(null, dir);
      String sysAttrRetention = dir.getAttribute("s3.multipart.retention_timestamp");
      if (!Strings.isNullOrEmpty(sysAttrRetention)) {
         this.entry.setRetentionSysattr(sysAttrRetention);
      }
   }

   public String getId() {
      // Pads to 19 digits, enough for any non-negative long, so 42 becomes 0000000000000000042.
      return formatNumber(19, uploadNumber);
   }

   public ResourcePath getDestination() {
      return destination;
   }

   public StoredObject getEntry() {
      return entry;
   }

   public long getUploadNumber() {
      return uploadNumber;
   }

   String getPath() {
      return MultipartUploads.uploadFilePath(destination.toKeyHandle().getName(), getId());
   }

   Iterator<StoredObject> listParts(int startPart, int maxParts) throws S3Exception {
      List<StoredObject> parts = Lists.newArrayList();

      try {
         // Only entries named by a part number above startPart pass the filter, and the listing
         // limit is maxParts + 1.
         Iterator<FileStatus> iterator = store.getClient().getFileSystem()
               .listDirectory(getPath(), new PartNumberAboveFilter(startPart), null, maxParts + 1,
                     true, false);

         CpuTopologyProvider directoryEntriesFactory = new CpuTopologyProvider(store.getClient().getFileSystem(),
               destination.toBucketHandle().getName(), false);
         while (iterator.hasNext()) {
            FileStatus currentEntry = iterator.next();
            parts.add(directoryEntriesFactory.fromStatus(null, currentEntry));
         }

         // Parts are ordered by parsed part number, not by the order the listing returned.
         Collections.sort(parts, PartNumberComparator.INSTANCE);

         return parts.iterator();
      } catch (AccessDeniedException ex) {
         throw new S3Exception(S3ErrorCode.AccessDenied, ex);
      } catch (NoSuchFileException ex) {
         // A missing upload directory means the upload no longer exists; any other IO or runtime
         // failure becomes InternalError.
         throw new S3Exception(S3ErrorCode.NoSuchUpload, ex);
      } catch (IOException | RuntimeException ex) {
         throw new S3Exception(S3ErrorCode.InternalError, ex);
      }
   }

   String partPath(int partNumber) {
      // Part file names are padded to the digit count of the part limit; with a limit of 10000
      // that is five digits, so part 7 becomes 00007.
      return getPath() + File.separator + formatNumber(
            Integer.toString(S3Limits.maxMultipartParts.get()).length(), partNumber);
   }

   void complete(MultipartRequest request, ObjectUploader uploader) throws S3Exception {
      Bucket bucket = store.getClient();


      String etag = null;
      long size = 0;

      // Sizes are kept in request order so PartInputStreams reads each part up to its recorded
      // size.
      List<Long> partSizes = Lists.newArrayListWithCapacity(request.getParts().size());
      try {
         Hasher hasher = null;
         if (!THROUGH_MD5.get()) {
            hasher = Hashing.md5().newHasher();
         }

         for (CompletedPart part : request.getParts()) {
            // Parts are taken in request order; a missing part throws here and ends up as
            // InvalidPart in the catch below.
            FileStatus status = bucket.getFileSystem().openVolumeWithOptions(partPath(part.getNumber()), true,
                  false);

            String partEtag = status.getAttribute(HeaderName.ETAG.getKey());

            // Fall back to the hex form of the stored base64 MD5
            if (Strings.isNullOrEmpty(partEtag)
                  && !Strings.isNullOrEmpty(status.getAttribute(HeaderName.MD5_BASE64.getKey()))) {
               partEtag = BinaryCodec.toHex(
                        BinaryCodec.decodeBase64(status.getAttribute(HeaderName.MD5_BASE64.getKey()))).toLowerCase();
            }

            // A mismatched or absent stored ETag fails this check, which the catch below turns
            // into InvalidPart.
            Preconditions.checkArgument(part.getETag().equals(partEtag));

            size += status.getSizeInBytes();
            partSizes.add(status.getSizeInBytes());
            if (hasher != null) {
               if (partEtag.contains(PART_SEPARATOR)) {
                  // Use the MD5 portion of a multipart ETag
                  hasher.putBytes(BinaryCodec.fromHex(partEtag.split(PART_SEPARATOR)[0]));
               } else {
                  hasher.putBytes(BinaryCodec.fromHex(partEtag));
               }
            }
         }

         if (hasher != null) {
            // The combined ETag is the MD5 of all part MD5 bytes, in lower-case hex, followed by
            // the part count; three parts give 32 hex digits then -3.
            etag = BinaryCodec.toHex(hasher.hash().asBytes()).toLowerCase()
                  + PART_SEPARATOR + partSizes.size();
         }
      } catch (AccessDeniedException ae) {
         throw new S3Exception(S3ErrorCode.AccessDenied);
      } catch (Throwable e) {
         Logging.logMessage(Logging.LEVEL_INFO, this,
               "Multipart upload %s could not be completed because %s.", getId(), e);
         throw new S3Exception(S3ErrorCode.InvalidPart, e);
      }

      try {
         // The uploader gets the summed size, the combined ETag or null, and streams that read the
         // parts in request order.
         uploader.uploadPart(bucket.getAccountId(), bucket.getFileSystem(),
               request.getRequest().getPrincipal(), entry, etag,
               new PartInputStreams(this, bucket.getFileSystem(), request.getParts(), partSizes),
               destination.toKeyHandle().getName(), size);
      } catch (S3Exception b) {
         // Only internal errors are logged, at error level; every S3Exception is rethrown
         // unchanged.
         if (b.getErrorCode() == S3ErrorCode.InternalError) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                  "Multipart upload for object '%s' could not be completed because %s.",
                  destination.toKeyHandle(), b.getCause() != null ? b.getCause() : b);
         }

         throw b;
      }
   }

   void deleteParts() throws S3Exception {
      Iterator<FileStatus> uploadPartsResponse;

      try {
         // No filter is given here, so every entry in the upload directory is listed, up to the
         // part limit.
         uploadPartsResponse = store.getClient().getFileSystem()
               .listDirectory(getPath(), null, null, S3Limits.maxMultipartParts.get(), false, false);
      } catch (AccessDeniedException ae) {
         throw new S3Exception(S3ErrorCode.AccessDenied, ae);
      } catch (NoSuchFileException ae) {
         throw new S3Exception(S3ErrorCode.NoSuchUpload, ae);
      } catch (IOException | RuntimeException ae) {
         throw new S3Exception(S3ErrorCode.InternalError, ae);
      }

      try {
         while (uploadPartsResponse.hasNext()) {
            FileStatus part = uploadPartsResponse.next();
            try {
               // A part that cannot be removed is only logged, so deletion can finish with some
               // part files left.
               store.getClient().getFileSystem().removeFile(part.getPath());
            } catch (IOException | IllegalStateException e) {
               // Log only and stick with the other parts
               Logging.logMessage(Logging.LEVEL_INFO, this,
                     "Multipart upload part '%s' could not be deleted because %s.", part.getFullPath(),
                     e);
            }
         }

         // After the parts, the upload directory's extended attributes are removed.
         store.getClient().getFileSystem().removeXattrs(getPath());
      } catch (NoSuchFileException ae) {
         throw new S3Exception(S3ErrorCode.NoSuchUpload, ae);
      } catch (IOException | RuntimeException ae) {
         throw new S3Exception(S3ErrorCode.InternalError, ae);
      }
   }

   Map<String, String> toMetadata() {
      Map<String, String> metadata = MetadataMapper.toHeaders(entry);
      // These two keys are the ones the reviving constructor reads back from the upload directory.
      metadata.put("s3.multipart.destination-path",
            destination.toString());
      if (!Strings.isNullOrEmpty(entry.getRetentionSysattr())) {
         metadata.put("s3.multipart.retention_timestamp", entry.getRetentionSysattr());
      }
      return metadata;
   }


   private static String formatNumber(int length, long number) {
      // Builds a format such as %05d, so formatNumber(5, 7) yields 00007.
      return String.format("%0" + length + "d", number);
   }

}

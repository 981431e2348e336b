/*
 * Listing predicate that hides entries whose path starts with the internal upload, multipart or
 * snapshots prefixes, or whose name starts with the object-data prefix; all other entries pass.
 */
package com.peldavik.s3.upload;

import com.google.common.base.Predicate;
import com.peldavik.client.FileStatus;

/**
 * Hides internal upload and object data entries as well as snapshot directories from listings.
 */
class ListingFilter implements Predicate<FileStatus> {
   static final Predicate<FileStatus> INSTANCE = new ListingFilter();

   private ListingFilter() {
   }

   @Override
   public boolean apply(FileStatus stat) {
      if (stat.getPath().startsWith(".peldavik_s3_upload")) {
         return false;
      }

      if (stat.getPath().startsWith(".peldavik.s3.multipart")) {
         return false;
      }

      // Entries flagged as snapshots pass even under the snapshots path.
      if (!stat.isSnapshot() && stat.getPath().startsWith(".snapshots")) {
         return false;
      }

      if (stat.getName().startsWith(".peldavik_s3_object_data")) {
         return false;
      }

      return true;
   }
}

/*
 * Orders stored objects by the integer parsed from the last segment of their name, placing null
 * after every non-null object; listParts sorts parts with it, so 0009 comes before 0010.
 */
package com.peldavik.s3.upload;

import com.peldavik.s3.acl.StoredObject;

import java.util.Comparator;

/**
 * Compares DirectoryEntry objects by their Part number. Used to work on multipart uploads.
 */
class PartNumberComparator implements Comparator<StoredObject> {
   static final Comparator<StoredObject> INSTANCE = new PartNumberComparator();

   private PartNumberComparator() {
   }

   public int comparePartNumbers(StoredObject alpha, StoredObject beta) {
      if (alpha == null && beta == null) {
         return 0;
      } else if (alpha == null) { // nulls last
         return 1;
      } else if (beta == null) {
         return -1;
      } else {
         // A last segment that is not an integer makes the comparison throw NumberFormatException.
         int alphaPartNumber = Integer.parseInt(com.peldavik.client.PathNames.lastSegment(alpha.getName()));
         int betaPartNumber = Integer.parseInt(com.peldavik.client.PathNames.lastSegment(beta.getName()));
         return Integer.compare(alphaPartNumber, betaPartNumber);
      }
   }

   @Override
   public int compare(StoredObject alpha, StoredObject beta) {
      return comparePartNumbers(alpha, beta);
   }
}

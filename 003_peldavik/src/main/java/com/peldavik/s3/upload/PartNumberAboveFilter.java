package com.peldavik.s3.upload;

import com.google.common.base.Predicate;
import com.peldavik.client.FileStatus;

/** Passes only directories with a Part number above a threshold. */
class PartNumberAboveFilter implements Predicate<FileStatus> {
   private final int threshold;

   /**
    * @param threshold the part number a candidate has to exceed to pass the predicate
    */
   PartNumberAboveFilter(int threshold) {
      this.threshold = threshold;
   }

   /**
    * Leading zeros parse, so "00007" is 7. The test is strictly above, so threshold 0 passes every
    * positive part; non-numeric names never pass.
    */
   public boolean isAboveThreshold(FileStatus candidate) {
      try {
         int part = Integer.parseInt(candidate.getName());
         return threshold < part;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   @Override
   public boolean apply(FileStatus input) {
      return isAboveThreshold(input);
   }

}

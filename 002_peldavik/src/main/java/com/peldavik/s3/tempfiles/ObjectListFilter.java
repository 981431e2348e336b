/*
 * Decides which listed entries count as bucket content. Anything under the two internal upload
 * prefixes is rejected, and under .snapshots only files pass; deleteBucket uses it to test
 * emptiness.
 */
package com.peldavik.s3.tempfiles;

import com.google.common.base.Predicate;
import com.peldavik.client.FileInfo;

class ObjectListFilter implements Predicate<FileInfo> {


  private static final int ACCESS_READ_WRITE = 0x6;


  static final ObjectListFilter INSTANCE = new ObjectListFilter();



  private ObjectListFilter() {
  }


    @Override
  public boolean apply(FileInfo input) {
    return !(
        input.getPath().startsWith(".peldavik.s3.multipart") ||
            input.getPath().startsWith(".peldavik_s3_upload")
    ) && ( input.isFile() ||  (!input.getPath().startsWith(".snapshots")));
  }
}

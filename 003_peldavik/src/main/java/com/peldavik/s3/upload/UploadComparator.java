package com.peldavik.s3.upload;

import java.util.Comparator;

/**
 * Compares the upload history of two objects, if the key is the same its sorted
 * by {@link MultipartUpload#getUploadNumber()}.
 */
class UploadComparator implements Comparator {

  static final UploadComparator INSTANCE = new UploadComparator();

  private UploadComparator() {
  }

  /**
   * Orders by destination key name first, then by upload number within the same key.
   */
  public int compareUploads(MultipartUpload m1, MultipartUpload m2) {
    int result =
        m1.getDestination().toKeyHandle().getName()
            .compareTo(m2.getDestination().toKeyHandle().getName());
    if (result == 0) {
      result = Long.compare(m1.getUploadNumber(), m2.getUploadNumber());
    }
    return result;
  }

  @Override
  public int compare(Object o1, Object o2) {
    // The comparator is raw, so both arguments must be MultipartUpload or the cast throws
    // ClassCastException.
    return compareUploads((MultipartUpload) o1, (MultipartUpload) o2);
  }

}

package com.peldavik.s3.upload;

import com.peldavik.s3.acl.StoredObject;

/**
 * Marks the current position of a list request. Basically a key handle
 * and the common prefix.
 */
public class UploadPageToken {

 private final StoredObject object;
 private final String commonPrefix;

 public UploadPageToken(StoredObject object, String commonPrefix) {
   this.object = object;
   this.commonPrefix = commonPrefix;
 }

  public String getCommonPrefix(){
   return commonPrefix;
 }

  public StoredObject getObject() {
    return object;
  }

  /** The path of the object's data in the bucket; null for a common prefix. */
  public String getObjectPath() {
    return object == null ? null : object.getDisplayName();
  }

  @Override
  public String toString() {
    // Either field may be null. If both are null the result is an empty string.
    return (object == null ? "" : "object: " + object)
        + (commonPrefix == null ? "" : " common prefix: " + commonPrefix);
  }
}

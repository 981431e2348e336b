/*
 * Names the XML element, attribute and namespace strings used in S3 message bodies; toString
 * yields the exact spelling and matches compares a text against it case-insensitively.
 */
package com.peldavik.s3.request2;

public enum XmlElement {
  DISPLAY_NAME("DisplayName"), NAME("Name"), ID("ID"), XSI_TYPE("xsi:type"), ACCESS_CONTROL_POLICY("AccessControlPolicy"), OWNER("Owner"),
  ACCESS_CONTROL_LIST("AccessControlList"), GRANT("Grant"), GRANTEE("Grantee"), PERMISSION("Permission"), ENCODING_TYPE("EncodingType"),
  /**
   * Not every constant is an element name: SCHEMA and XMLNS_AWS hold namespace URIs, while
   * XSI_TYPE, XMLNS_XSI and XMLNS are attribute names.
   */
  STORAGE_CLASS("StorageClass"), XMLNS_XSI("xmlns:xsi"), SCHEMA("http://www.w3.org/2001/XMLSchema-instance"), XMLNS("xmlns"),
  XMLNS_AWS("http://s3.amazonaws.com/doc/2006-03-01/"), CONTENTS("Contents"), LIST_BUCKET_RESULT("ListBucketResult"),
  PREFIX("Prefix"), MAX_KEYS("MaxKeys"), KEY_COUNT("KeyCount"), START_AFTER("StartAfter"), MARKER("Marker"), CONTINUATION_TOKEN("ContinuationToken"),
  NEXT_CONTINUATION_TOKEN("NextContinuationToken"),
  BUCKET("Bucket"), KEY("Key"), ETAG("ETag"), LAST_MODIFIED("LastModified"), LOCATION("Location"), VERSION_ID("VersionId"),
  UPLOAD_ID("UploadId"), DELETE_RESULT("DeleteResult"), DELETED("Deleted"),

  // for form posts
  POST_RESPONSE("PostResponse"),

  INITIATE_MULTIPART_UPLOAD_RESULT("InitiateMultipartUploadResult"), COPY_OBJECT_RESULT("CopyObjectResult"), COPY_PART_RESULT("CopyPartResult");

  private final String xmlName;

  private XmlElement(String xmlName) {
    this.xmlName = xmlName;
  }

  /**
   * Ignores case, so "etag" matches ETAG; a null text gives false.
   */
  public boolean matches(String text) {
    return xmlName.equalsIgnoreCase(text);
  }

  @Override
  public String toString() {
    return xmlName;
  }
}

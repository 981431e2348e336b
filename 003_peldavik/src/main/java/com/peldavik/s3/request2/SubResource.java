/*
 * Maps query-parameter names, as spelled on the wire, to constants. parseFrom turns a received
 * name into a constant, and toString gives the spelling back, so one constant serves both for
 * lookup and for rebuilding parameter strings.
 */
package com.peldavik.s3.request2;

public enum SubResource {
  /**
   * Query-string authentication parameters, kept apart from the bucket and object sub-resources
   * below.
   */
  AWS_ACCESS_KEY_ID("AWSAccessKeyId"), SIGNATURE("Signature"), EXPIRES("Expires"),
  X_AMZ_ALGORITHM("X-Amz-Algorithm"), X_AMZ_CREDENTIAL("X-Amz-Credential"),
  X_AMZ_EXPIRES("X-Amz-Expires"), X_AMZ_SIGNEDHEADERS("X-Amz-SignedHeaders"),
  X_AMZ_SIGNATURE("X-Amz-Signature"), X_AMZ_DATE("X-Amz-Date"),

  // Bucket (and object) sub-resources
  ACL("acl"), CORS("cors"), POLICY("policy"), VERSION_ID("versionId"),
  DELIMITER("delimiter"), MARKER("marker"), MAX_KEYS("max-keys"), UPLOAD_ID("uploadId"),
  UPLOAD_ID_MARKER("upload-id-marker"), VERSION_ID_MARKER("version-id-marker"), UPLOADS("uploads"), KEY_MARKER("key-marker"), MAX_UPLOADS("max-uploads"), PART_NUMBER("partNumber"),
  MAX_PARTS("max-parts"), PART_NUMBER_MARKER("part-number-marker"),
  PREFIX("prefix"), LIST_TYPE("list-type"), FETCH_OWNER("fetch-owner"), START_AFTER("start-after"),
  /**
   * Two distinct constants exist here, so "encodingtype" and "encoding-type" resolve to different
   * values and are never treated as the same parameter.
   */
  CONTINUATION_TOKEN("continuation-token"), ENCODINGTYPE("encodingtype"), ENCODING_TYPE("encoding-type"),

  VERSIONING("versioning"), VERSIONS("versions"), LOCATION("location"), ANALYTICS("analytics"),
  DELETE("delete"), ENCRYPTION("encryption"), INVENTORY("inventory"), LIFECYCLE("lifecycle"), METRICS("metrics"),
  REPLICATION("replication"), LOGGING("logging"), NOTIFICATION("notification"),
  TAGGING("tagging"), TORRENT("torrent"), REQUESTPAYMENT("requestpayment"),
  WEBSITE("website"), SELECT("select"), RESTORE("restore"),

  BUCKET("bucket"), KEY("key"), ETAG("etag"), INTELLIGENT_TIERING("intelligent-tiering"),
  OWNERSHIP_CONTROLS("ownershipControls"), PUBLIC_ACCESS_BLOCK("publicAccessBlock"),
  ACCELERATE("accelerate"), POLICY_STATUS("policyStatus"), LEGAL_HOLD("legal-hold"), OBJECT_LOCK("object-lock"), RETENTION("retention"),

  // Response headers
  RESPONSE_HEADER_CONTENT_TYPE("response-content-type"),
  RESPONSE_HEADER_CONTENT_LANGUAGE("response-content-language"),
  RESPONSE_HEADER_EXPIRES("response-expires"),
  RESPONSE_HEADER_CACHE_CONTROL("response-cache-control"),
  RESPONSE_HEADER_CONTENT_DISPOSITION("response-content-disposition"),
  RESPONSE_HEADER_CONTENT_ENCODING("response-content-encoding");

  /**
   * Wire spelling, with case kept as declared, e.g. versionId, even though parseFrom ignores case
   * when matching.
   */
  private final String value;

  private SubResource(String value) {
    this.value = value;
  }

  /**
   * Scans all constants in declaration order, comparing case-insensitively, so "ACL" and "acl"
   * both give ACL. An unknown name such as "foo", or null, returns null rather than throwing, so
   * callers must check for null.
   */
  public static SubResource parseFrom(String canonicalString) {
    for (SubResource subResource : values()) {
      if (subResource.value.equalsIgnoreCase(canonicalString)) {
        return subResource;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return value;
  }
}

/*
 * Enumerates the operations the S3 proxy distinguishes, each constant carrying a fixed "op=" label
 * that toString returns.
 */
package com.peldavik.s3;

public enum S3Operation {

  STAT("op=stat"), DOWNLOAD("op=download"), UPLOAD("op=upload"), REPLACE(
      "op=replace"), MERGE("op=merge"), COPY("op=copy"), LIST("op=list"), CREATE(
      "op=create"), DELETE("op=delete"), BATCH_DELETE("op=batch_delete"), EXISTS(
      "op=exists"), GET_ACL("op=get_acl"), SET_ACL("op=set_acl"), INITIATE(
      "op=initiate"), ABORT("op=abort"), COMPLETE("op=complete"), CLEANUP(
      "op=cleanup"), GET_VERSIONING("op=get_versioning"), GET_LOCATION(
      "op=get_location"), GET_CORS("op=get_cors"), GET_OBJECT_TAGS("op=get_tags"), SET_CORS("op=set_cors"), DELETE_CORS(
      "op=delete_cors"), CORS_PRE_FLIGHT("op=cors_pre_flight");

  private final String operation;

  private S3Operation(String op) {
    this.operation = op;
  }

  /**
   * Returns the stored label rather than the constant name, e.g. GET_OBJECT_TAGS prints as
   * op=get_tags.
   */
  @Override
  public String toString() {
    return operation;
  }

}

/*
 * Kinds of queued operation; each constant's wire name equals its constant name, so toString gives
 * the same text as name().
 */
package com.peldavik.client;

/** Types of queued operations. */
enum QueuedOperationType {
  GET_EC_REBUILD_STATE("GET_EC_REBUILD_STATE"),
  UPDATE_FILE_SIZE("UPDATE_FILE_SIZE"),
  UNLINK_FILE("UNLINK_FILE"),
  CONDITIONAL_UNLINK("CONDITIONAL_UNLINK"),
  SYMLINK("SYMLINK"),
  RMDIR("RMDIR"),
  CONDITIONAL_RENAME("CONDITIONAL_RENAME");

  private final String wireName;

  QueuedOperationType(String wireName) {
    this.wireName = wireName;
  }

  @Override
  public String toString() {
    return wireName;
  }
}
